/*
 * Shows the entry menu with three rows (login, about and help), each opening its own screen. The
 * back key sends the whole task to the background instead of closing it.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Utils;
import com.jallenia.weddar.adapters.SimpleBtnAdapter;

import java.util.ArrayList;

public class LoginScreen extends Activity implements OnItemClickListener {
	
	private ListView btnsList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);
        
        // set the titlebar name to a higher level than the default texts of each tab
        setTitle(Utils.getApplicationTitle(this));
        
		// pass a list of three items to the adapter to fill it with data to fill the List widget
        btnsList = (ListView) findViewById(R.id.lv_ls_buttons);
		// The order of these rows sets the positions onItemClick switches on: 0 is login, 1 is
		// about and 2 is help.
		ArrayList<String> btn_names = new ArrayList<String>();
		btn_names.add(getString(R.string.ls_login));
		btn_names.add(getString(R.string.ls_about));
		btn_names.add(getString(R.string.ls_help));
        btnsList.setAdapter(new SimpleBtnAdapter(this, btn_names));
        btnsList.setOnItemClickListener(this);
        
        // set different font to the title
        Typeface font1 = Typeface.createFromAsset(this.getAssets(), "fonts/galaxiecassiopeiabasicbold.ttf"); 
	    // The title font is loaded from the app assets, the same file the locations screen uses.
	    TextView tv_title = (TextView) findViewById(R.id.iv_ls_title);
	    tv_title.setTypeface(font1);
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
            
        // The LoadWebpage intent is only a default. Every handled position replaces it, and any
        // other position starts nothing.
        Intent nextScreen = new Intent(this, LoadWebpage.class);
        switch(position){
        case 0:
        	// open login page
        	nextScreen = new Intent(LoginScreen.this, LoginRemote.class);
        	this.startActivity(nextScreen);
            break;
        case 1:
        	 nextScreen = new Intent(LoginScreen.this, AboutScreen.class);
        	 this.startActivity(nextScreen);
             break;
        case 2:
            // open help screen
        	nextScreen = new Intent(LoginScreen.this, HelpScreen.class);
        	this.startActivity(nextScreen);
            break;
        }
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toRet = false;
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	// moveTaskToBack(true) hides the whole task, so back from this screen keeps the app
	    	// running instead of finishing the activity.
	    	moveTaskToBack(true);
	    	toRet = true;
	    }else toRet = super.onKeyDown(keyCode, event);
	    return toRet;
	}
}
