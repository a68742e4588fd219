/*
 * Debounces Foursquare place search input. A text change is posted as a delayed message instead of
 * being filtered at once, and each new change removes the previous message first. Only text left
 * alone for the full delay reaches the platform filter. While a search is pending, the loading
 * indicator, if one is set, hides the clear button. A finished search restores both and toasts the
 * query when nothing matched.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

public class FoursquareAutoCompleteTextView extends AutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 550;
    private Context context;
    private String text;
    
    private Boolean isSearching;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;
    private ImageView mClearButton;

    /**
     * Handles messages on the view's creating thread. obtainMessage(what, obj) leaves arg1 at 0,
     * so the parent filter always receives key code 0.
     */
    private final Handler mHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
        	FoursquareAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public FoursquareAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public String getQuery() {
    	return text;
    }
    
    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }
    
    public void setClearBtn(ImageView clear_btn) {
        mClearButton = clear_btn;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }
    
    public void stopSearching() {
    	mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
    }

    /**
     * With the 550 ms default, edits at 0, 200 and 400 ms leave a single message, which fires
     * around 950 ms with the text typed last.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        
    	if (mLoadingIndicator != null) {
        	mClearButton.setVisibility(View.GONE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    	mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        this.text = text.toString();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);
    }
    
    /**
     * Replaces any pending query and posts this one with zero delay. Unlike a keystroke, it leaves
     * the loading indicator untouched.
     */
    public void search(CharSequence text) {
    	mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
    	this.text = text.toString();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), 0);
    }

    @Override
    public void onFilterComplete(int count) {

    	if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
            mClearButton.setVisibility(View.VISIBLE);
        }
    	
    	if(count == 0) {
    		Toast.makeText(context, context.getResources().getString(R.string.map_geo_results_not_found, this.text), Toast.LENGTH_SHORT).show();
    	}
        super.onFilterComplete(count);
        
    }
}
