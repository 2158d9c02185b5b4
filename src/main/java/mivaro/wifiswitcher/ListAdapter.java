/*
 * Draws each row of the added and history lists from an eight-item list read by index in getView:
 * name, SSID, security text, key flag, signal level, connected flag, monitoring flag and show-SSID
 * flag.
 */
package mivaro.wifiswitcher;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends ArrayAdapter{

	private LayoutInflater inflater;
	private Context con;

    /**
     * getView below inflates list_row itself, so textViewResourceId is not used there and callers
     * pass 0.
     */
    public ListAdapter(Context context, int textViewResourceId, ArrayList labelList) {
        super(context, textViewResourceId, labelList);
        
        con = context;
      
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
         
          // 특정 위치에서의 뷰 요청
         
          // 재사용 되는 뷰가 없을 경우 새로 생성한다
          if(convertView == null)
          {
              
               // 레이아웃 XML 로부터 뷰 객체 생성
               inflater = 
               (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
               convertView = inflater.inflate(R.layout.list_row, null); 
          }



          // 그리고자 하는 position 의 데이터 구하기
          List<Object> listData = (List<Object>)getItem(position);
          
          // 뷰의 XML 레이아웃으로 부터 각각의 position 구성요소를 얻는다

          TextView tvItem = (TextView) convertView.findViewById(R.id.tvItem);
          TextView tvSubItem = (TextView) convertView.findViewById(R.id.tvSubItem);

          ImageView ivKey = (ImageView) convertView.findViewById(R.id.ivKey);
          ImageView ivDbm = (ImageView) convertView.findViewById(R.id.ivDbm);
          ImageView ivMonitoring = (ImageView) convertView.findViewById(R.id.ivMonitoring);


          tvItem.setText((String)listData.get(0));
          // Connected rows get a cyan title and others black; both cases set the color, so a
          // recycled row never keeps the previous one.
          if((Boolean)listData.get(5)){
              tvItem.setTextColor(Color.rgb(0, 206, 209));
          }else{
              tvItem.setTextColor(Color.BLACK);
          }

          // With the show-SSID flag the sub-line gives SSID and security on two lines; otherwise
          // it gives the security alone.
          if((Boolean)listData.get(7)){
              tvSubItem.setText("SSID : "+listData.get(1) +System.getProperty("line.separator")+con.getResources().getString(R.string.encryption)+" : "+listData.get(2));
          }else{
              tvSubItem.setText(con.getResources().getString(R.string.encryption)+" : "+listData.get(2));
          }
          

          if((Boolean)listData.get(3)){
              ivKey.setVisibility(View.VISIBLE);
          }
          else {
              ivKey.setVisibility(View.INVISIBLE);
          }

          // Signal strength icon by dBm level
          Integer dbm = (Integer)listData.get(4);
          // Made visible first so that a recycled row hidden for a null level shows again. The
          // bands are -61 and above excellent, -62 to -73 good, -74 to -85 fair and below -85
          // poor, so -70 gives good.
          ivDbm.setVisibility(View.VISIBLE);
          if(dbm==null){
              ivDbm.setVisibility(View.INVISIBLE);
          }
          else if( dbm >= -61){
              ivDbm.setImageResource(R.drawable.ic_lv_excellent);
          }
          else if(dbm < -61 && dbm >= -73){
              ivDbm.setImageResource(R.drawable.ic_lv_good);
          }
          else if(dbm < -73 && dbm >= -85){
              ivDbm.setImageResource(R.drawable.ic_lv_fair);
          }
          else if(dbm < -85){
              ivDbm.setImageResource(R.drawable.ic_lv_poor);
          }
          
          // Index 6 shows the monitoring icon, and both branches set visibility so that recycled
          // rows are reset.
          if((Boolean)listData.get(6)){
              ivMonitoring.setVisibility(View.VISIBLE);
          }
          else {
              ivMonitoring.setVisibility(View.INVISIBLE);
          }

          // 리스트 항목 뷰 리턴
         
          return convertView;
     }
}
