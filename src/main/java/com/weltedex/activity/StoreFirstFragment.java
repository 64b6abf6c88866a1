/*
 * Static first page of the premium store that inflates its layout and applies a bold Roboto font
 * to the header, the features header and the features text.
 */
package com.weltedex.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldeza.R;

public class StoreFirstFragment extends Fragment{
	private Typeface robotoTypeface;
	
    public static StoreFirstFragment newInstance() {
    	return new StoreFirstFragment();
    }
    
   
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Loaded once in onCreate, which runs before onCreateView, and shared by all three text
        // views.
        robotoTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto Bold.ttf");
    }
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_first_fragment, container, false);	        
        
        TextView header = (TextView) v.findViewById(R.id.getPremiumText);
        TextView featuresHeader = (TextView) v.findViewById(R.id.premiunFeaturesHeader);
        TextView featuresText = (TextView) v.findViewById(R.id.premiunFeaturesText);
        
        header.setTypeface(robotoTypeface);
        featuresHeader.setTypeface(robotoTypeface);
        featuresText.setTypeface(robotoTypeface);
        
        return v;
    }
}
