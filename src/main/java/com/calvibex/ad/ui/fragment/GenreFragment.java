/*
 * Shows the genre names from the genres string array as a plain list. A tap replaces whatever is
 * in the frgmCont container with an AnimeListFragment filtered by that genre. The tapped row's
 * text becomes the query, so the list and the query always use the same string.
 */
package com.calvibex.ad.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.ad.R;

import java.util.HashMap;

public class GenreFragment extends android.support.v4.app.Fragment {

    private String[] genres;
    private ListView genreList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_array_listview, container, false);

        new HashMap<>().put("section", "По жанру");

        genres = getResources().getStringArray(R.array.genres);

        genreList = (ListView) view.findViewById(R.id.listView);

        // An ArrayAdapter given only a layout resource needs the root of item_array_listview to be
        // a TextView, and the click handler relies on the same thing when it casts the row.
        ArrayAdapter<String> genreListAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.item_array_listview, genres);

        genreList.setAdapter(genreListAdapter);

        genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView text = (TextView) view;

                Bundle args = new Bundle();
                args.putInt("filter", 4);
                args.putString("query", (String) text.getText());

                AnimeListFragment fragment = new AnimeListFragment();
                fragment.setArguments(args);

                // The replace is committed without addToBackStack, so Back does not undo this
                // transaction and return to the genre list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frgmCont, fragment)
                        .commit();

            }
        });

        return view;

    }

}
