/*
 * Supplies up to four autocomplete suggestions for a text field by querying a Parse class picked
 * by the type code: 1 for cities, 2 for companies, 3 for higher education. The Filter from
 * getFilter runs the blocking query in performFiltering and passes the list on through
 * FilterResults. publishResults then swaps that list into resultList, which getCount and getItem
 * read. City suggestions are narrowed to the country typed in the companion AutoCompleteTextView
 * when that view is given and its text is not empty.
 */
package in.syterio.TFI;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable
{
    /**
     * Replaced as a whole by publishResults after each filtering pass rather than edited in place;
     * getCount and getItem read it.
     */
    private ArrayList<String> resultList;

    /**
     * Chooses the Parse class and column in autoComplete: 1 is city, 2 is company, 3 is higher
     * education.
     */
    int type;

    /**
     * May be null; when it is non-null and holds text, that text must equal the row's country
     * column for a city to be suggested.
     */
    AutoCompleteTextView autoCompleteTextView;

    public AutoCompleteAdapter(Context context, int textViewResourceId, int type,AutoCompleteTextView autoCompleteTextView)
    {
        super(context, textViewResourceId);

        this.type = type;

        this.autoCompleteTextView = autoCompleteTextView;
    }

    @Override
    public int getCount()
    {
        return resultList.size();
    }

    @Override
    public String getItem(int index)
    {
        /*

        Get the item of the adapter at the specified Index.
		 */

        return resultList.get(index);
    }

    @Override
    public Filter getFilter()
    {
        /*
		Returns the filter that looks up the suggestions for the text typed into the Autocomplete Text View and
		passes on the list of suggestions that are to be displayed
		 */
        Filter filter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves values null and count 0, so publishResults keeps the
                // old list but invalidates the data set.
                if (constraint != null)
                {
                    // Assign the data to the FilterResults; resultList takes it in publishResults,
                    // on the UI thread that reads it
                    ArrayList<String> suggestions = autoComplete(constraint.toString());

                    filterResults.values = suggestions;

                    filterResults.count = suggestions.size();
                }

                return filterResults;
            }

            private ArrayList<String> autoComplete(String input)
            {

                ArrayList<String> resultList = new ArrayList<String>();

                ParseQuery<ParseObject> query = null;

                String colName = null;

                switch (type)
                {
                    case 1: // return data for city
                        colName = "city";
                        query = ParseQuery.getQuery("autocomplete_city");
                        // Prefix match on the typed text, so the input "Lon" matches a stored
                        // "London" but not "New London".
                        query.whereStartsWith("city", input);

                        if(autoCompleteTextView != null)
                        {
                            if(autoCompleteTextView.getText().length() != 0)
                            {
                                query.whereEqualTo("country", autoCompleteTextView.getText().toString());
                            }
                        }
                        break;

                    case 2: // return data for company
                        colName = "company";
                        query = ParseQuery.getQuery("autocomplete_company");
                        query.whereStartsWith("company", input);
                        break;

                    case 3: // return data for higher education
                        colName = "higher_education";
                        query = ParseQuery.getQuery("autocomplete_higher_education");
                        query.whereStartsWith("higher_education", input);
                        break;
                }

                // Rows with the largest number value come first and only four are fetched, so at
                // most four suggestions appear.
                query.addDescendingOrder("number");

                query.setLimit(4);
                List<ParseObject> objects = null;

                try
                {
                    // find() blocks until the server answers; that is acceptable here because
                    // performFiltering runs on the filter's worker thread, not the UI thread.
                    objects = query.find();
                } catch (ParseException e)
                {
                    if (BuildConfig.DEBUG)
                        e.printStackTrace();
                }

                // The query failed, so there are no suggestions
                if (objects == null)
                    return resultList;

                // Each row adds its value from the column that belongs to the queried class,
                // keeping the server's order.
                for (int i = 0; i < objects.size(); i++)
                    resultList.add(objects.get(i).getString(colName));

                return resultList;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Only a non-null list replaces resultList, so a pass with a null constraint keeps
                // the earlier suggestions.
                if (results != null && results.values != null)
                    resultList = (ArrayList<String>) results.values;

                // Non-empty results refresh the dropdown; an empty or missing result marks the
                // data set invalid instead.
                if (results != null && results.count > 0)
                {
                    notifyDataSetChanged();

                } else
                {
                    notifyDataSetInvalidated();
                }
            }

        };
        return filter;
    }
}
