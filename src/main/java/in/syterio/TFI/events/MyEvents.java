/*
 * Shows the current user's own events in a pull-to-refresh list, backed by a copy pinned in the
 * Parse local datastore. An online load asks the returnEventData cloud function for rows, pins
 * what comes back, then rebuilds the shown list from a local datastore query instead of using the
 * reply directly. Two times in the global_settings preferences mark the newest and oldest rows
 * fetched so far: a pull-down sends the newest time and a pull-up the oldest. When offline or when
 * the cloud call fails, only the first load falls back to the local copy. Buttons and row taps
 * switch screens through the Home activity.
 */
package in.syterio.TFI.events;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import in.syterio.TFI.ConnectionDetector;
import in.syterio.TFI.Fragments;
import in.syterio.TFI.FragmentsCommunicator;
import in.syterio.TFI.Home;
import in.syterio.TFI.R;
import in.syterio.TFI.ShowProgressDialog;
import in.syterio.TFI.util.GenericFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class MyEvents extends Fragment implements FragmentsCommunicator.ActivityToFragmentCommunicator, AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * Set in onAttach; used to pass the chosen event to the activity before a screen switch.
     */
    private FragmentsCommunicator.FragmentToActivityCommunicator m_fragmentToActivitycallback;
    View rootView;
    PullToRefreshListView lvMyEvents;
    ConnectionDetector conn;
    /**
     * Handed to EventsRowAdapter as is, so every load clears and refills this same list and then
     * only notifies the adapter.
     */
    List<ParseObject> list;
    /**
     * Null until the first successful local query creates it.
     */
    ArrayAdapter<ParseObject> adapter;
    Button btBrowseEvents, btSubmitEvents, btSearchEvents;
    String location = null;
    TextView noItemFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With the instance retained across activity recreation, rootView survives and the setup
        // below runs only on the first call.
        setRetainInstance(true);

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_myevents_list, container, false);
            conn = new ConnectionDetector(getActivity());

            btSubmitEvents = (Button) rootView.findViewById(R.id.btSubmitEvent);
            btSubmitEvents.setOnClickListener(this);

            btBrowseEvents = (Button) rootView.findViewById(R.id.btBrowseEvents);
            btBrowseEvents.setOnClickListener(this);

            noItemFound = (TextView) rootView.findViewById(R.id.noItemFound);

            lvMyEvents = (PullToRefreshListView) rootView.findViewById(R.id.lvMyEvents);
            lvMyEvents.setOnItemClickListener(this);

            btSearchEvents = (Button) rootView.findViewById(R.id.etSearchEvents);
            btSearchEvents.setOnClickListener(this);

            // BOTH turns on pull-down, which loads with flag 1, and pull-up, which loads with flag
            // 2.
            lvMyEvents.setMode(PullToRefreshBase.Mode.BOTH);
            lvMyEvents.setPullLabel("Loading");

            lvMyEvents.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                    lvMyEvents.setRefreshingLabel("Fetching new events");
                    // With an empty list there is no row to anchor on, so the load starts with no date.
                    if(list.size()!=0){
                        LoadEvents(list.get(0).getCreatedAt(), 1);
                    }
                    else{
                        LoadEvents(null, 1);
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                    if(list.size()!=0){
                        LoadEvents(list.get(list.size()-1).getCreatedAt(), 2);
                    }
                    else{
                        LoadEvents(null, 2);
                    }
                }
            });
            // Created after the refresh listeners are attached but before they can fire, since
            // they only run when the user pulls.
            list = new ArrayList<ParseObject>();
            // First load, mode 0, which is also the only mode that shows the progress dialog.
            LoadEvents(null, 0);
        }
        return rootView;
    }

    /**
     * Loads events for the mode in flag: 0 is the first load, 1 a pull-down for newer rows and 2 a
     * pull-up for older rows. It builds the cloud parameters from the stored times, then either
     * calls the cloud function or, when offline, reads the local datastore; each path stops the
     * list's refresh spinner.
     */
    private void LoadEvents(Date date, final int flag) {

        // UTC calendar used only to shift the stored newest time.
        final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        final ShowProgressDialog showDialog = new ShowProgressDialog();

        HashMap<String, Object> params = new HashMap<String, Object>();
        ParseUser currentUser = ParseUser.getCurrentUser();
        SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", getActivity().MODE_PRIVATE);

        // getLong returns 0 when nothing has been saved yet, and 0 is read as no anchor, so no
        // updatedAt is built.
        long longDate = shPref.getLong("myEventsLatestTime", 0);
        Date updatedAtDate = null;
        if(longDate != 0){
            updatedAtDate = new Date(shPref.getLong("myEventsLatestTime", 0));
            cal.setTime(updatedAtDate);
            // Moves the anchor two minutes earlier so a pull-down overlaps the last fetch: a
            // stored 10:05:00 is sent as 10:03:00.
            cal.add(Calendar.MINUTE, -2);
            updatedAtDate = cal.getTime();
        }

        longDate = shPref.getLong("myEventsLastTime", 0);
        Date lastDate = null;
        if(longDate != 0){
            // Sent as stored: moved earlier, it would skip the rows just older than the oldest shown.
            lastDate = new Date(shPref.getLong("myEventsLastTime", 0));
        }

        // Parameters shared by every mode; the server flag and updatedAt are added per mode below.
        params.put("type", "events");
        params.put("userEmail", currentUser.getEmail());
        params.put("myEvent", true);

        // Modes 0 and 1 send the same request: server flag 1 with the shifted newest time, or
        // server flag 0 and no updatedAt before any time is stored. Mode 2 sends the stored oldest
        // time unchanged, which is null when none is stored.
        if(flag == 1){
            if(updatedAtDate != null){
                params.put("updatedAt", updatedAtDate);
                params.put("flag", 1);
            }
            else{
                params.put("flag", 0);
            }
        }
        else if(flag == 2){
            params.put("updatedAt", lastDate);
            params.put("flag", 2);
        }
        else if(flag == 0){
            // Only the first load shows the blocking progress dialog; pulls rely on the list's own
            // spinner.
            showDialog.showProgressBar(getActivity(), "Getting results. Please wait!");
            if(updatedAtDate != null){
                params.put("updatedAt", updatedAtDate);
                params.put("flag", 1);
            }
            else{
                params.put("flag", 0);
            }
        }
        // Offline: stop the spinner and dialog and show a toast; only the first load then fills
        // the list from the local datastore, while pulls leave the list as it is.
        if(!conn.isConnectingToInternet()){
            lvMyEvents.onRefreshComplete();
            showDialog.dismissProgressBar();
            GenericFunctions.noInternetToast(getActivity());
            if(flag!=1 && flag!=2){
                // Local copy of this user's events, newest updatedAt first, at most 1000 rows.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("events");
                query.whereEqualTo("userEmail", ParseUser.getCurrentUser().getEmail());
                query.addDescendingOrder("updatedAt");
                query.setLimit(1000);
                query.fromLocalDatastore();

                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> listEvents, ParseException e) {

                        showDialog.dismissProgressBar();
                        if (e == null) {
                            list.clear();
                            for(int i=0; i<listEvents.size(); i++){
                                // Rows whose delete field is 1 stay in the datastore but are not
                                // shown.
                                if(listEvents.get(i).getInt("delete")!=1){
                                    list.add(listEvents.get(i));
                                }
                            }
                            if(list.size()!=0){
                                noItemFound.setVisibility(View.INVISIBLE);
                            }
                            else{
                                noItemFound.setVisibility(View.VISIBLE);
                            }
                            // The adapter is built on the first result and wraps list itself, so
                            // later loads only need notifyDataSetChanged.
                            if(adapter == null){
                                Log.e("Hello", "Hii");
                                adapter = new EventsRowAdapter(getActivity(), list);
                                lvMyEvents.setAdapter(adapter);
                            }
                            else{
                                Log.e("Hello", "Hii else");
                                adapter.notifyDataSetChanged();
                            }
                            lvMyEvents.onRefreshComplete();
                        }
                        else {
                            if(listEvents == null || listEvents.size()==0){
                                noItemFound.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
        else{
            // Online: the reply is pinned and the list is then rebuilt from the local datastore,
            // so rows pinned by earlier loads stay in the list next to the new ones.
            ParseCloud.callFunctionInBackground("returnEventData", params,
                    new FunctionCallback<List<ParseObject>>() {
                        public void done(List<ParseObject> listEvents, ParseException e) {

                            showDialog.dismissProgressBar();
                            // The user may have left this screen while the call ran.
                            if (getActivity() == null)
                                return;
                            if (e == null) {
                                if(listEvents.size()!=0){
                                    try {
                                        // pinAll blocks until the rows are stored and throws on
                                        // failure, in which case the saved times below are left
                                        // unchanged.
                                        ParseObject.pinAll("events", listEvents);

                                        if(flag == 0 || flag == 1){
                                            SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", getActivity().MODE_PRIVATE);
                                            SharedPreferences.Editor editor = shPref.edit();
                                            // Takes the first returned row as the newest, so a
                                            // later pull-down starts from its updatedAt minus two
                                            // minutes.
                                            editor.putLong("myEventsLatestTime", listEvents.get(0).getUpdatedAt().getTime());
                                            editor.commit();
                                        }
                                        if(flag==0 || flag==2){
                                            SharedPreferences shPref = getActivity().getSharedPreferences("global_settings", getActivity().MODE_PRIVATE);
                                            SharedPreferences.Editor editor = shPref.edit();
                                            // Takes the last returned row as the oldest, which
                                            // later pull-ups send unchanged. A pull-down leaves
                                            // this time alone and a pull-up leaves the newest time
                                            // alone.
                                            editor.putLong("myEventsLastTime", listEvents.get(listEvents.size()-1).getUpdatedAt().getTime());
                                            editor.commit();
                                        }
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                // For a pull-up, keeps the index of the last row shown before the
                                // refill: with 20 rows shown it is 19, and with none it is -1.
                                // Other modes keep 0.
                                int size = 0;
                                if(flag == 2){
                                    size = (list.size())-1;
                                }

                                final int scrollPosition = size;

                                // Runs even when the reply was empty, so the list is refreshed
                                // from whatever is pinned.
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("events");
                                query.whereEqualTo("userEmail", ParseUser.getCurrentUser().getEmail());
                                query.addDescendingOrder("updatedAt");
                                query.setLimit(1000);
                                query.fromLocalDatastore();

                                query.findInBackground(new FindCallback<ParseObject>() {
                                    public void done(List<ParseObject> listEvents, ParseException e) {

                                        showDialog.dismissProgressBar();
                                        if (e == null) {
                                            list.clear();
                                            for(int i=0; i<listEvents.size(); i++){
                                                if(listEvents.get(i).getInt("delete")!=1){
                                                    list.add(listEvents.get(i));
                                                }
                                            }
                                            if(list.size()!=0){
                                                noItemFound.setVisibility(View.INVISIBLE);
                                            }
                                            else{
                                                noItemFound.setVisibility(View.VISIBLE);
                                            }
                                            if(adapter == null){
                                                Log.e("Hello", "Hii");
                                                adapter = new EventsRowAdapter(getActivity(), list);
                                                lvMyEvents.setAdapter(adapter);
                                            }
                                            else{
                                                Log.e("Hello", "Hii else");
                                                adapter.notifyDataSetChanged();
                                            }
                                            if(flag == 2){
                                                // Posted so the selection applies after the list
                                                // view has taken in the refilled data, bringing the
                                                // earlier last row back into view instead of jumping
                                                // to the top.
                                                lvMyEvents.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        lvMyEvents.getRefreshableView().setSelection(scrollPosition);
                                                    }
                                                });
                                            }
                                            lvMyEvents.onRefreshComplete();
                                        }
                                        else {
                                            lvMyEvents.onRefreshComplete();
                                            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                            if(listEvents == null || listEvents.size()==0){
                                                noItemFound.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                            else{
                                // Cloud call failed: as when offline, only the first load reads
                                // the local copy, and pulls just stop.
                                lvMyEvents.onRefreshComplete();
                                showDialog.dismissProgressBar();
                                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                if(flag!=1 && flag!=2){
                                    ParseQuery<ParseObject> query = ParseQuery.getQuery("events");
                                    query.whereEqualTo("userEmail", ParseUser.getCurrentUser().getEmail());
                                    query.addDescendingOrder("updatedAt");
                                    query.setLimit(1000);
                                    query.fromLocalDatastore();

                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        public void done(List<ParseObject> listEvents, ParseException e) {

                                            showDialog.dismissProgressBar();
                                            if (e == null) {
                                                list.clear();
                                                for(int i=0; i<listEvents.size(); i++){
                                                    if(listEvents.get(i).getInt("delete")!=1){
                                                        list.add(listEvents.get(i));
                                                    }
                                                }
                                                if(list.size()!=0){
                                                    noItemFound.setVisibility(View.INVISIBLE);
                                                }
                                                else{
                                                    noItemFound.setVisibility(View.VISIBLE);
                                                }
                                                if(adapter == null){
                                                    Log.e("Hello", "Hii");
                                                    adapter = new EventsRowAdapter(getActivity(), list);
                                                    lvMyEvents.setAdapter(adapter);
                                                }
                                                else{
                                                    Log.e("Hello", "Hii else");
                                                    adapter.notifyDataSetChanged();
                                                }
                                                lvMyEvents.onRefreshComplete();
                                            }
                                            else {
                                                if(listEvents == null || listEvents.size()==0){
                                                    noItemFound.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Each button switches the Home activity to another screen; Submit first passes null as the
     * event details.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSubmitEvent:

                m_fragmentToActivitycallback.setEventDetails(null);
                ((Home) getActivity()).displayView(Fragments.SUBMIT_EVENTS.getValue());
                break;

            case R.id.btBrowseEvents:

                ((Home) getActivity()).displayView(Fragments.EVENTS.getValue());
                break;
            case R.id.etSearchEvents:

                ((Home) getActivity()).displayView(Fragments.SEARCH_EVENTS.getValue());
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The list view counts a header row ahead of the data, so position 1 maps to list index 0.
        // The chosen event is handed to the activity before DISPLAY_EVENTS is shown.
        m_fragmentToActivitycallback.setEventDetails(list.get(position-1));
        ((Home) getActivity()).displayView(Fragments.DISPLAY_EVENTS.getValue());
    }

    /**
     * Requires the activity to be both a FragmentToActivityCommunicator and a Home; either failing
     * cast is rethrown with a message naming the missing role.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            m_fragmentToActivitycallback = (FragmentsCommunicator.FragmentToActivityCommunicator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Fragment to Activity Communicator");
        }

        // Registers this fragment in slot 19 of Home's callback array so the activity can call
        // into it.
        try {
            ((Home) getActivity()).m_callback[19] = this;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement Activity to fragment Communicator");
        }
    }

    /**
     * This callback and every other activity-to-fragment callback below are empty, so this screen
     * ignores any details sent to it.
     */
    @Override
    public void sendEventDetails(com.parse.ParseObject details) {

    }

    @Override
    public void sendSearchParameters(String name, String batch, String country,
                                     String city, String company, String higherEducation, List<String> currentCity) {

    }

    @Override
    public void sendAchievementDetails(ParseObject details) {

    }

    @Override
    public void sendNewsDetails(ParseObject details){

    }

    @Override
    public void sendJobDetails(ParseObject details) {

    }

    @Override
    public void sendUserDetails(ParseUser UserDetails) {

    }

    @Override
    public void sendDiscussionDetails(ParseObject details) {

    }

    @Override
    public void sendEventSearchParameters(String name, String location,
                                          String date, List<String> listLocations) {

    }

    @Override
    public void sendJobSearchParameters(String location, String company,
                                        String industry, List<String> listLocations) {

    }

    /**
     * Sets the title each time the fragment resumes, not only when its view is first built.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle("Events");
    }
}
