/*
 * Hosts the recipient picker: a tab host whose three tabs (groups, contacts and favorites, in that
 * order) each run their own list activity through a LocalActivityManager. This activity forwards
 * pause, resume and destroy to those child activities. It shows the search item and the options
 * submenu according to the current tab. Choose-all, unchoose-all and submitted searches reach the
 * tabs as broadcasts rather than direct calls, and all tabs read one selection object through
 * getSelectedRecipientsObject.
 */
package com.quasavo.excelsms;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;

@SuppressLint("NewApi") 
public class SelectRecipientsActivity extends SherlockActivity implements com.actionbarsherlock.widget.SearchView.OnQueryTextListener {
	public static final int MENU_ID_SEARCH     = 1; /* search contacts for All contacts tab */
	public static final int MENU_ID_CHOOSE_ALL   = 2; /* choose all contacts on the current tab */
	public static final int MENU_ID_UNCHOOSE_ALL = 3; /* unchoose all contacts on the current tab */

	/**
	 * These values equal the tabs' indices in the order onCreate adds them (groups 0, contacts 1,
	 * favorites 2), which is what getCurrentTab returns and what the tab receivers compare
	 * against.
	 */
	public static final int TAB_ALL_CONTACTS = 1;
	public static final int TAB_ALL_FAVORITES = 2;
	
	public static final String ACTION_SEARCH_CONTACTS = "com.quasavo.excelsms.search_contacts";
	public static final String ACTION_CHOOSE_ALL_CONTACTS = "com.quasavo.excelsms.choose_all_contacts";
	public static final String ACTION_UNCHOOSE_ALL_CONTACTS = "com.quasavo.excelsms.unchoose_all_contacts";
	
	TabHost mTabHost;
    LocalActivityManager mLam;
	SearchView mSearchView;
    private String mQuery;
    private Menu mMenu;

    /**
     * Every tab reaches the same selection through this static method, which delegates to
     * SendSMSFromContactsActivity.
     */
    public static SelectedRecipientsObject getSelectedRecipientsObject() {
    	return SendSMSFromContactsActivity.getSelectedRecipientsObject();
    }
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_selectrecipients);

        // The manager is created and given dispatchCreate before setup hands it to the tab host,
        // which uses it to start each tab's activity.
        mLam = new LocalActivityManager(this, true);
        mLam.dispatchCreate(savedInstanceState);
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(mLam);
        
        mTabHost.addTab(mTabHost.newTabSpec("groups")
                .setIndicator(getString(R.string.allgroups))
                .setContent(new Intent(this, SelectFromAllGroupsActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("contacts")
                .setIndicator(getString(R.string.allcontacts))
                .setContent(new Intent(this, SelectFromAllContactsActivity.class)));

        mTabHost.addTab(mTabHost.newTabSpec("favorites")
                .setIndicator(getString(R.string.favorites))
                .setContent(new Intent(this, SelectFromFavoritesContactsActivity.class)));
        
        mQuery = null;
		
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
       		@SuppressLint("NewApi") 
            public void onTabChanged(String id) {
       			// Invalidating makes onPrepareOptionsMenu run again so item visibility follows the
       			// new tab, and dispatchResume resumes the newly shown tab's activity.
       			SelectRecipientsActivity.this.invalidateOptionsMenu();
                mLam.dispatchResume();
       		}
       	});
    }
	
	@Override
	protected void onPause()
	{
		// Child activities are paused before this one here and resumed before it in onResume, and
		// isFinishing tells the manager whether they end for good.
		mLam.dispatchPause(isFinishing());
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		mLam.dispatchResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		mLam.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
	
	@Override  
	public boolean onPrepareOptionsMenu(Menu menu) {  
		int currentTab = mTabHost.getCurrentTab();

		// getItem(0) and getItem(1) rely on onCreateOptionsMenu adding the search item first and
		// the options submenu second.
		MenuItem search_item = menu.getItem(0);
	    MenuItem choose_all_item = menu.getItem(1);
		
	    // Contacts shows both items, groups (index 0) hides both, and favorites shows only the
	    // options submenu.
	    if (currentTab == TAB_ALL_CONTACTS)
	    {
	    	search_item.setVisible(true);
		    choose_all_item.setVisible(true);
	    }
	    else if (currentTab == 0)
	    {
	    	search_item.setVisible(false);
		    choose_all_item.setVisible(false);
	    }
	    else if (currentTab == TAB_ALL_FAVORITES)
	    {
	    	search_item.setVisible(false);
		    choose_all_item.setVisible(true);
	    }
	    super.onPrepareOptionsMenu(menu);
		
		return true;
	}
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {
		mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getString(R.string.search_contacts_hint));
	    mSearchView.setOnQueryTextListener(this);
	    menu.add(0, MENU_ID_SEARCH,   0, getString(R.string.menu_search))
	    	.setIcon(R.drawable.abs__ic_search)
	    	.setActionView(mSearchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	    
	    SubMenu sm = menu.addSubMenu(getString(R.string.menu_options));
	    sm.add(0, MENU_ID_CHOOSE_ALL, 0, getString(R.string.choose_all));
	    sm.add(0, MENU_ID_UNCHOOSE_ALL, 0, getString(R.string.unchoose_all));
	    MenuItem mi = sm.getItem();
	    mi.setIcon(R.drawable.ic_overflow);
		
		mMenu = menu;

		int currentTab = mTabHost.getCurrentTab();
		// The search view is visible only when the contacts tab is current at the time the menu is
		// built.
		if (currentTab == TAB_ALL_CONTACTS)
			mSearchView.setVisibility(View.VISIBLE);
		else
			mSearchView.setVisibility(View.GONE);
		
	    return true;  
    }  
  
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
        if (item.getItemId()==MENU_ID_CHOOSE_ALL){
            // Both broadcasts are tagged with the current tab. Receivers act only when the tag
            // matches their tab.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SelectRecipientsActivity.ACTION_CHOOSE_ALL_CONTACTS);
            broadcastIntent.putExtra("_tabid", mTabHost.getCurrentTab());
            sendBroadcast(broadcastIntent);
            result = true;
        } else if (item.getItemId()==MENU_ID_UNCHOOSE_ALL){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SelectRecipientsActivity.ACTION_UNCHOOSE_ALL_CONTACTS);
            broadcastIntent.putExtra("_tabid", mTabHost.getCurrentTab());
            sendBroadcast(broadcastIntent);
            result = true;
        } else {
        	result = super.onOptionsItemSelected(item);
        }
    	return result;
    }
    
    /**
     * Returning false leaves typing to the SearchView, so a search starts only on submit.
     */
    public boolean onQueryTextChange(String newText) { return false; }

	public boolean onQueryTextSubmit(String query) {
		// A submit is ignored only when both the previous and the new query are empty. With mQuery
		// null and query "", nothing is sent; with mQuery "ann" and query "", an empty query is
		// stored and broadcast.
		if ((mQuery == null || mQuery.length() == 0) && (query == null || query.length() == 0))
		{
			return true;
		}
		
		mQuery = query;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SelectRecipientsActivity.ACTION_SEARCH_CONTACTS);
        // Receivers read the text from the "_query" extra.
        broadcastIntent.putExtra("_query", mQuery);
        sendBroadcast(broadcastIntent);
		
		return true;
	}
}
