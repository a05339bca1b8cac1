/*
 * Sets up a bottom tab bar of three fragment tabs (Add, Home, Edit), opens on the middle Home tab
 * and styles the tab views. Tabs 0 and 2 use white Lato Light text labels, and the middle tab
 * shows only a drawable icon. A global layout listener hides the whole tab host while the visible
 * window shrinks by more than 150dp, and shows it again otherwise.
 */
package com.cymevia.cymevia;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

public class CymeViaActivity extends FragmentActivity {
   
	private FragmentTabHost mTabHost;
	/**
	 * Width and height kept only for callers of the accessors below; nothing in this class writes
	 * them.
	 */
	private int ancho;
	private int alto;
	public int getAlto() {
		return alto;
	}

	public void setAlto(int alto) {
		this.alto = alto;
	}

	public int getAncho() {
		return ancho;
	}

	public void setAncho(int ancho) {
		this.ancho = ancho;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_tabs);
       
        Typeface typeFaceLight = Typeface.createFromAsset(getAssets(),"fonts/Lato-Light.ttf");
        
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        TextView textIndicator1 = new TextView(this);
        textIndicator1.setText("ADD");
        textIndicator1.setTextColor(Color.WHITE);
        textIndicator1.setTextSize(18);
        textIndicator1.setTypeface(typeFaceLight);
        textIndicator1.setGravity(Gravity.CENTER);
        
        TextView textIndicator2 = new TextView(this);
        textIndicator2.setText("EDIT");
        textIndicator2.setTextColor(Color.WHITE);
        textIndicator2.setTextSize(18);
        textIndicator2.setTypeface(typeFaceLight);
        textIndicator2.setGravity(Gravity.CENTER);
        
        // permitAll lifts every StrictMode thread check for this thread, so blocking work such as
        // network calls on the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        	
        mTabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View v) {
            }

            @Override
            public void onViewAttachedToWindow(View v) {
            	// Runs once the tab host is in a window and unregisters it from the view tree's
            	// touch-mode callbacks, so touch-mode switches no longer reach it.
            	mTabHost.getViewTreeObserver().removeOnTouchModeChangeListener(mTabHost);
            }
        });
        
        
        Bundle bundle1 = new Bundle();
     	bundle1.putString("key", "ADD");
     	 
     	mTabHost.addTab(mTabHost.newTabSpec("ADD").setIndicator(textIndicator1),
     			Add.class, bundle1);
     	
     	Bundle bundle2 = new Bundle();
     	bundle2.putString("key", "Contacts");
     	// The middle tab has an empty tag and empty label; it is identified by index, not by tag.
     	mTabHost.addTab(mTabHost.newTabSpec("").setIndicator("",getResources().getDrawable(R.drawable.tab_g)),
     	 		Home.class, bundle2);
     	
     	
     	Bundle bundle3 = new Bundle();
     	bundle3.putString("key", "EDIT");
     	mTabHost.addTab(mTabHost.newTabSpec("EDIT").setIndicator(textIndicator2),
     			Edit.class, bundle3);
     	
     	// Index 1 is the middle Home tab, since tabs are numbered in the order they were added.
     	mTabHost.setCurrentTab(1);
		TabWidget tw = mTabHost.getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			View child = tw.getChildAt(i);
			// The "tab" + index tag is what the touch listener below compares against.
			child.setTag("tab" + i);
			TextView tv = child.findViewById(android.R.id.title);
			// The plain TextView indicators have no id, so lookups for the title view fail on them
			// and only indicators built from a label and icon get this background.
			if (tv != null) {
				child.setBackgroundResource(R.color.gris_fonfo_tabs);
			}
		}
		
		for (int i = 0; i < tw.getChildCount(); i++) {
			tw.getChildAt(i).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Only logs a repeated tap on the already selected middle tab.
						if(mTabHost.getCurrentTab() == 1 && v.getTag().equals("tab1")) // if only middle tab is selected
						{
							System.out.println("SE REPITE EL CLICK AL TAB CENTRAL");
						}
					}
					// Returning false leaves the touch unconsumed, so the tab still switches as
					// usual.
					return false;
				}
			});
		}
		// hide the tabs while the soft keyboard is open
		mTabHost.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mTabHost.getWindowVisibleDisplayFrame(r);
				int screenHeight = mTabHost.getRootView().getHeight();

				// Pixels of the root view hidden from the visible frame. Example: root 2200px,
				// visible 1300px, density 2.75 gives 900px, about 327dp, so the tabs are hidden.
				// System bars alone stay well under 150dp.
				int heightDiff = screenHeight - (r.bottom - r.top);
				
				float dp = heightDiff/ getResources().getDisplayMetrics().density;
				if(dp > 150){
					mTabHost.setVisibility(View.GONE);
				}
				else{
					mTabHost.setVisibility(View.VISIBLE);
				}
			}
		});
    }
    
   

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_go_go_gate, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
