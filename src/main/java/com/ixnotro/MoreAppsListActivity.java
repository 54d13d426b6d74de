package com.ixnotro;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotro.images.ImageLoader;
import com.ixnotro.utils.APSLog;
import com.ixnotro.utils.App;
import com.ixnotro.utils.Utils;

import java.util.ArrayList;

/**
 * This class helps to show the "more apps" list
 *
 */
public class MoreAppsListActivity extends ListActivity {
    // List to populate the "more apps" list view
    private ArrayList<App> mAppsArrayList;
    // Adapter used by the "more apps" list view
    private AppsListAdapter mAdapter;
    // IxnoTro Manager
    private AdManager mAdManager;
    // ProgressBar
    private ProgressBar mEmptyProgress;
    // Loading Label
    private TextView mEmptyLabel;
    // The task that fills the list
    private AppsDownloaderTask mTask;
    
    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adc_more_apps_listview);

        // Get the view in which the loading will be shown
        mEmptyProgress = findViewById(R.id.emptyProgress);
        // Both loading views start hidden and are shown only by showLoading.
        mEmptyProgress.setVisibility(View.GONE);
        mEmptyLabel = findViewById(R.id.emptyLabel);
        mEmptyLabel.setVisibility(View.GONE);
        
        // Initialize the list and the adapter
        mAppsArrayList = new ArrayList<App>();

        mAdapter = new AppsListAdapter(this);
        setListAdapter(mAdapter);

        APSLog.enableLogging(false);
        // Get the IxnoTro Manager
        mAdManager = AdManager.getInstance(getApplicationContext());
    }

    // Called when the activity will start interacting with the user
    @Override
    public void onResume() {
        super.onResume();

        // Clear the adapter (the old data will be deleted)
        mAdapter.clear();
        // Every resume clears and reloads, so the list drops apps installed while the user was
        // away; loadData cancels a task started on an earlier resume.
        loadData();
    }

    /**
     * Called when a list item is selected.
     *
     * @param listView
     *          the ListView
     *
     * @param view
     *          the View that was clicked within the ListView
     *
     * @param position
     *          the position of the view in the list
     *
     * @param id
     *          the row id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position,	long id) {
        // The row position indexes mAppsArrayList directly; this is valid because the adapter was
        // built over that same list, so adapter rows and list entries stay aligned.
        App app = mAppsArrayList.get(position);
        // The view count goes up before the store opens, so it counts even when the launch fails.
        mAdManager.increaseViewCount(app.getId());
        try {
			// The Android Uri (URI, Uniform Resource Identifier) is a string
			// that identifies a particular resource.
			// This intent will open the "android market" app.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+app.getPackageName()));
			startActivity(i);
		} catch (Exception e){
			Toast.makeText(this, "No app can open the store", Toast.LENGTH_SHORT).show();
		}
    }

    /**
     * Starts a background task that collects the data for our list view
     */
    public void loadData() {
        // Shows the loading
        showLoading();
        // Starts the AsyncTask that fills the apps list, in place of one still running
        if (mTask != null) {
            mTask.cancel(false);
        }
        mTask = new AppsDownloaderTask();
        mTask.execute();
    }

    /**
     * Shows the ProgressBar and the loading label
     */
    public void showLoading() {
        mEmptyProgress.setVisibility(View.VISIBLE);
        mEmptyLabel.setVisibility(View.VISIBLE);
        mEmptyLabel.setText("loading...");
    }

    /**
     * Hides the ProgressBar and the loading label
     */
    public void hideLoading() {
        mEmptyProgress.setVisibility(View.INVISIBLE);
        mEmptyLabel.setVisibility(View.INVISIBLE);
        mEmptyLabel.setText("");
    }

    /**
     * Destroys the activity and closes the application
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Only when the user leaves the list: a screen that is rebuilt, after a rotation say,
        // keeps the process.
        if (isFinishing()) {
            System.exit(0);
        }
    }

    /**
     * Collects the apps that are not installed yet and adds them to the list.
     */
    class AppsDownloaderTask extends AsyncTask<Void, App, Void> {
        @Override
        protected Void doInBackground(Void... unused) {
            /*
             * Get the apps from the manager, if the app is installed it will not be published
             */
            for (App app : mAdManager.getApps()) {
                // The installed check runs on the background thread for each app, so apps already
                // on the device never reach the list.
                if (Utils.isAppInstalled(getApplicationContext(), app.getPackageName()) == false) {
                    // This app is not installed yet, so it is published
                    publishProgress(app);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(App... item) {
            // publishProgress sends one App per call, so only item[0] is used; adding here runs on
            // the UI thread, which the adapter requires. A cancelled task adds nothing more.
            if (!isCancelled()) {
                mAdapter.add(item[0]);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The loading views stay visible until the task finishes, even if rows have already
            // appeared.
            hideLoading();
        }
    }

    /**
     * The "more apps" list adapter
     *
     */
    public class AppsListAdapter extends ArrayAdapter<App> {
        // The layout inflater
        private LayoutInflater inflater = null;
        // The image loader
        public ImageLoader imageLoader;

        /**
         * Creates a new instance of the adapter
         *
         * @param activity
         *          the activity which uses the adapter
         */
        public AppsListAdapter(Activity activity) {
            // Passing mAppsArrayList makes the ArrayAdapter work on that list itself, so add() and
            // clear() on the adapter also change mAppsArrayList, which getView and onListItemClick
            // read.
            super(activity, R.layout.adc_list_row, mAppsArrayList);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = new ImageLoader(getApplicationContext());
        }

        /**
         * Called by default when this adapter is used
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            App app = mAppsArrayList.get(position);

            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the findViewById
            // lookups happen only once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.adc_list_row, null);
                holder.title = convertView.findViewById(R.id.title);
                holder.slogan = convertView.findViewById(R.id.slogan);
                holder.image = convertView.findViewById(R.id.thumbnail);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(app.getTitle());
            holder.slogan.setText(app.getSlogan());
            // The icon is set on every bind, including recycled rows, so an old icon is replaced
            // by the current app's.
            imageLoader.DisplayImage(app.getIconPath(), holder.image);

            return convertView;
        }
    }

    /**
     * View holder
     *
     */
    static class ViewHolder {
        TextView title;
        TextView slogan;
        ImageView image;
    }
}
