/*
 * Fragment that lists favorite cards in a vertical RecyclerView. A tapped card's index opens the
 * user's pack list when an authorization token is stored, and the login screen when none is.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FavoritePacksFragment extends Fragment {

    private View rootView = null;
    private Activity activity;
    private SettingsStore settings;

    /**
     * Must run after rootView is inflated, since setupRecyclerView searches it for recycler_view.
     */
    private void initialize() {
        Context context = getContext();
        activity = getActivity();
        settings = new SettingsStore(context);

        setupRecyclerView();
    }

    /**
     * Index 0 opens UserPacksActivity with userLikedPacks true; any other index, for example 1,
     * sends false. With an empty token the index is ignored and LoginActivity opens.
     */
    private void openPacksScreen(int type) {
        if(!settings.getAuthorizationToken().isEmpty()) {
            Intent intent = new Intent(activity, UserPacksActivity.class);
            intent.putExtra("userLikedPacks", false);

            if(type == 0) {
                intent.putExtra("userLikedPacks", true);
            }

            startActivity(intent);
        } else {
            Intent intent = new Intent(activity, LoginActivity.class);
            startActivity(intent);
        }
    }

    private void setupRecyclerView() {
        RecyclerView recycler = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recycler.setLayoutManager(layoutManager);
        // The adapter reports a tapped card by its index, and openPacksScreen maps that index to a
        // screen.
        FavoriteCardAdapter adapter = new FavoriteCardAdapter(
                activity,
                (index) -> openPacksScreen(index)
        );
        recycler.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.favorite_fragment_layout, container, false);

        // Runs before the view is returned, so the list is wired before the fragment shows it.
        initialize();

        return rootView;
    }
}
