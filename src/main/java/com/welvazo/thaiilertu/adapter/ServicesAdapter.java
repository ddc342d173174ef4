/*
 * Binds a list of Service entries to rows of the lv_services layout, reusing recycled rows through
 * a view holder kept in the row's tag. Each row shows the id, name and description, plus the
 * service's image or a placeholder.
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
import com.welvazo.thaiilertu.dto.Service;

import java.util.ArrayList;
import java.util.List;

public class ServicesAdapter extends BaseAdapter {

	  private LayoutInflater layoutInflater;
	  private List<Service> items = new ArrayList<Service>();
	 
	  public ServicesAdapter(Context context, List<Service> items) {
	    layoutInflater = LayoutInflater.from(context);
	    // The caller's list is kept by reference and replaces the empty list from the field
	    // initialiser.
	    this.items = items;
	  }
	 
	  @Override
	  public int getCount() {
	    return items.size();
	  }
	 
	  @Override
	  public Service getItem(int position) {
	    return items.get(position);
	  }
	 
	  @Override
	  public long getItemId(int position) {
	    // The position serves as the item id.
	    return position;
	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup viewGroup) {
		  
	    Service item = items.get(position);
	    
	
	    ServiceViewHolder holder;
	    // Check if an existing view is being reused, otherwise inflate the view
	    if (convertView == null) {
	      convertView = layoutInflater.inflate(R.layout.lv_services, null);
	      holder = new ServiceViewHolder();
	      
	      holder.id = (TextView) convertView.findViewById(R.id.services_txtServiceId);
	      holder.name = (TextView) convertView.findViewById(R.id.services_txtServiceName);
	      holder.desc = (TextView) convertView.findViewById(R.id.services_txtServiceDesc);
	      holder.image = (ImageView) convertView.findViewById(R.id.services_image);
	      
	      // Stored so a recycled row skips the four findViewById lookups.
	      convertView.setTag(holder);
	    } else {
	      holder = (ServiceViewHolder) convertView.getTag();
	    }
	 
	    
	    // String.valueOf turns the id into text; an int passed straight to setText would be read
	    // as a string-resource id.
	    holder.id.setText(String.valueOf(item.getId()));
	    holder.name.setText(item.getName());
	    holder.desc.setText(item.getDesc());
	    
	    
	    if (item.getImage() != null) {
			holder.image.setImageDrawable(item.getImage());
		} else {
			// Reset for every row without an image, so a recycled row never keeps the previous
			// service's picture.
			holder.image.setImageResource(R.drawable.noimg);
		}
	 
	    return convertView;
	  }
	 
	  static class ServiceViewHolder {
		  
		TextView id;
	    TextView name;
	    TextView desc;
	    ImageView image;
	    
	   
	  }
}
