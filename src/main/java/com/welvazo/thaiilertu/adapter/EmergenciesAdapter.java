/*
 * Binds a list of Emergency entries to rows of the lv_emergencies layout, reusing recycled rows
 * through a view holder stored as the row's tag. Each row shows the phone number, a name chosen by
 * the language flag, and the entry's image or a placeholder.
 */
package com.welvazo.thaiilertu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.entity.Emergency;

import java.util.ArrayList;
import java.util.List;

public class EmergenciesAdapter extends BaseAdapter {

	  private LayoutInflater layoutInflater;
	  /**
	   * The constructor replaces this empty list with the caller's list, kept by reference, so
	   * later changes to that list appear after notifyDataSetChanged.
	   */
	  private List<Emergency> items = new ArrayList<Emergency>();
	  private boolean displayLocalLanguage;
	 
	  public EmergenciesAdapter(Context context, List<Emergency> items, boolean displayLocalLanguage) {
	    layoutInflater = LayoutInflater.from(context);
	    this.items = items;
	    this.displayLocalLanguage = displayLocalLanguage;
	  }
	 
	  @Override
	  public int getCount() {
	    return items.size();
	  }
	 
	  @Override
	  public Emergency getItem(int position) {
	    return items.get(position);
	  }
	 
	  @Override
	  public long getItemId(int position) {
	    // The position serves as the id, so ids stay stable only while the list order is
	    // unchanged.
	    return position;
	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup viewGroup) {
		  
	    Emergency item = items.get(position);
	    
	
	    EmergenciesViewHolder holder;
	    // Check if an existing view is being reused, otherwise inflate the view
	    if (convertView == null) {
	      convertView = layoutInflater.inflate(R.layout.lv_emergencies, null);
	      holder = new EmergenciesViewHolder();
	      
	      holder.image = (ImageView) convertView.findViewById(R.id.emergencies_image);
	      holder.tel = (TextView) convertView.findViewById(R.id.emergencies_txtTel);
	      holder.name = (TextView) convertView.findViewById(R.id.emergencies_txtName);
	      
	      // The holder saves the three findViewById lookups for every later reuse of this row.
	      convertView.setTag(holder);
	    } else {
	      holder = (EmergenciesViewHolder) convertView.getTag();
	    }
	 
	    
	    holder.tel.setText(item.getTel());
	    String name;
	    
	    // With the flag on, the local name is shown unless it is empty: a localName of "" falls
	    // back to getName(), and any other value is shown as is.
	    if (displayLocalLanguage) {
	    	
	    	if (item.getLocalName().equals("")) {
	    		name = item.getName();
	    	} else {
	    		name = item.getLocalName();
	    	}
	    	
	    } else {
	    	
	    	name = item.getName();
	    	
	    }
	    
	    holder.name.setText(name);
	    
	    if (item.getImage() != null) {
			holder.image.setImageDrawable(item.getImage());
			
		} else {
			// Setting the placeholder also clears an image left over from the row's previous item.
			holder.image.setImageResource(R.drawable.noimg);
		}
	 
	    return convertView;
	  }
	 
	  static class EmergenciesViewHolder {
		
		ImageView image;
	    TextView name;
	    TextView tel;
	    
	   
	  }
}
