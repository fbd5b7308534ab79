/*
 * Lists the dubber names from a string-array resource, one row per name, and opens an anime list
 * filtered by the tapped name. A tap builds an argument bundle with filter code 5 and the row's
 * text as the query, and passes it to a new AnimeListFragment. That fragment then replaces
 * whatever is shown in the activity's frgmCont container.
 */
package com.calvibex.ad.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.ad.R;

import java.util.HashMap;

public class DubberListFragment extends Fragment {
    private String dubberNames[];
    private ListView dubberList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_array_listview, container, false);

        HashMap<String, String> parent = new HashMap<>();
        parent.put("section", "\u041f\u043e \u0434\u0430\u0431\u0431\u0435\u0440\u0430\u043c");

        dubberNames = getResources().getStringArray(R.array.dubbers);
        // The layout is inflated with the container as parent but not attached, so the fragment
        // manager can attach it itself.
        dubberList = (ListView) rootView.findViewById(R.id.listView);

        ArrayAdapter<String> dubberAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_array_listview, dubberNames);
        dubberList.setAdapter(dubberAdapter);

        dubberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // ArrayAdapter with a layout id needs that layout's root to be a TextView, so the
                // clicked row view can be cast and read directly.
                TextView textView = (TextView) view;

                Bundle b = new Bundle();
                b.putInt("filter", 5);
                b.putString("query", (String) textView.getText());

                AnimeListFragment afragment = new AnimeListFragment();
                afragment.setArguments(b);
                // replace() drops this list from the container and does not add it to the back
                // stack.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frgmCont, afragment)
                        .commit();

            }
        });

        return rootView;
    }

}
