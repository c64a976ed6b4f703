/*
 * Declares the callback contracts between the host activity and its fragments. Fragments push a
 * selected item or search filters up through the set methods of FragmentToActivityCommunicator,
 * and the get methods take an int index. The activity pushes values back down through the send
 * methods of ActivityToFragmentCommunicator, whose search methods take the same parameters in the
 * same order as their set counterparts. FindPeopleFragment calls setSearchParameters on its host
 * and implements the fragment side. DateDialogFragmentListener carries a picked date as a
 * Calendar.
 */
package in.syterio.TFI;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.List;

public interface FragmentsCommunicator
{

	public interface DateDialogFragmentListener
	{
		void dateDialogFragmentDateSet(Calendar date);
	}

	public interface FragmentToActivityCommunicator
	{
		public void setUserDetails(ParseUser userDetails);
		public void setJobDetails(ParseObject job);
		public void setNewsDetails(ParseObject newspost);
		public void setDiscussionDetails(ParseObject discussionDetails);
		public void setAchievementDetails(ParseObject achievement);
		public void setEventDetails(ParseObject event);
        /**
         * Six String parameters in a row, with country before city; a call site that swaps two of
         * them still compiles, so the order must be matched by hand.
         */
        public void setSearchParameters(String name,String batch,String country,String city,String company,String industry,List<String> listLocation);
        public void setJobSearchParameters(String location, String company, String industry,List<String> listLocation);
        public void setEventSearchParameters(String name, String venue, String date,List<String> listLocation);
		public void getUserDetails(int index);
		public void getJobDetails(int index);
		public void getNewsDetails(int index);
		public void getDiscussionDetails(int index);
		public void getAchievementDetails(int index);
		public void getEventDetails(int index);
		public void getSearchParameters(int index);
        public void getEventSearchParameters(int index);
        public void getJobSearchParameters(int index);
	}

	/**
	 * Implemented by fragments that register with the host, as FindPeopleFragment does in
	 * onAttach.
	 */
	public interface ActivityToFragmentCommunicator
	{
		public void sendUserDetails(ParseUser userDetails);
		public void sendJobDetails(ParseObject job);
		public void sendNewsDetails(ParseObject newspost);
		public void sendDiscussionDetails(ParseObject newspost);
		public void sendAchievementDetails(ParseObject achievement);
		public void sendEventDetails(ParseObject event);
        public void sendSearchParameters(String name,String batch,String country,String city,String company,String industry,List<String> listLocations);
        public void sendJobSearchParameters(String location, String company, String industry,List<String> listLocation);
        public void sendEventSearchParameters(String name, String venue, String date,List<String> listLocation);
	}

}
