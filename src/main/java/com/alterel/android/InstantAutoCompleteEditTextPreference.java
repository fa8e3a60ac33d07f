package com.alterel.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class InstantAutoCompleteEditTextPreference extends EditTextPreference {    

    private AutoCompleteTextView mACTV = null;
    Context context;
    
    public InstantAutoCompleteEditTextPreference(Context context) {
        super(context);
        this.context = context;
    }      

    public InstantAutoCompleteEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }      

    public InstantAutoCompleteEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Shows an autocomplete field in place of the stock one, with its layout params, id and
        // current text. The stock field is only hidden: the base class still asks it for the
        // window's insets controller when the dialog shows, which a removed field has not.
        EditText oldEditText = (EditText) view.findViewById(android.R.id.edit);
        ViewGroup.LayoutParams params = oldEditText.getLayoutParams();
        ViewGroup oldEditTextParent = (ViewGroup) oldEditText.getParent();
        String existingValue = oldEditText.getText().toString();
        oldEditText.setVisibility(View.GONE);
        mACTV = new InstantAutoComplete(getContext());
        mACTV.setLayoutParams(params);
        mACTV.setId(android.R.id.edit);
        mACTV.setText(existingValue);
        
        // Suggestions are the names of the subfolders of Evroto under the app files dir; plain
        // files are skipped, and with no folder or no subfolders the field gets no adapter.
        File f=new File(context.getFilesDir(),"Evroto/");        
        if(f.exists()){
		    File[] fs= f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory())
						return true;
					else
						return false;
				}
	        });//end FileFilter
	        if (fs!=null && fs.length!=0){
		        String[] s=new String[fs.length];
		        int count=0;
		        for(File item : fs){
		        	s[count]=item.getName();
		        	count++;
		        }
		    	// Sorted so the list order does not depend on the order listFiles returns.
		    	Arrays.sort(s);
		    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, s);
		    	mACTV.setAdapter(adapter);
	        }//end if
        }//end if
        
        // Added last, so it sits at the end of the parent rather than at the old field's place.
        oldEditTextParent.addView(mACTV);
    }//end onBindDialogView

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The value is read from the autocomplete field on OK only, and stored only if the change
        // listener accepts it.
        super.onDialogClosed(positiveResult);
        
        if (positiveResult && mACTV != null) {
            // Capture the input in the AutoCompleteTextView
            String value = mACTV.getText().toString();
            
            // Notify listener about changes
            if (callChangeListener(value)) {
                // Save the value 
                setText(value);
            }
        }
    }
    
    @Override
    public EditText getEditText() {
        return mACTV;  
    }
}
