/*
 * Shows the user's match history in a horizontal list and offers a gender filter and a search for
 * a new user to chat with. History loads when the view is first created, and again each time the
 * fragment becomes visible until a load succeeds. An event subscription reloads it when the
 * signed-in user changes and moves updated profiles to the front. The filter dialog edits a
 * pending value that only OK commits, and search uses the committed value. The dialog field is
 * shared by the filter dialog and the search progress dialog.
 */
package com.brivanix.game.play;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseFragment;
import com.brivanix.game.chat.ChatActivity;
import com.brivanix.game.data.RespInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.util.DialogUtils;

import java.util.List;

public class PlayListFragment extends BaseFragment {

    private String userId;
    // -1: all, 0: male, 1: female
    private int genderFilter = -1;
    /**
     * Committed filter, changed only by OK in the filter dialog and sent with the search request.
     */
    private int savedGenderFilter = -1;
    /**
     * Outlives the view, so a recreated view reuses the loaded list instead of fetching again.
     */
    private MatchedUserAdapter adapter;

    private android.app.Dialog dialog;
    private View selectedFilterView;
    private RecyclerView recyclerView;

    /**
     * Set only after a load returns data, so a failed or empty response lets the next visible hint
     * retry.
     */
    private boolean usersLoaded;

    /**
     * Slot 0 holds the event subscription, slot 1 the history request and slot 2 the search
     * request. Each is disposed before it is replaced or when its owner goes away.
     */
    private final io.reactivex.disposables.Disposable[] disposables = new io.reactivex.disposables
            .Disposable[3];

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.user_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity(),
                LinearLayoutManager.HORIZONTAL,
                false));
        // The adapter and its data survive view destruction, so only the first view creation
        // triggers a load.
        if (adapter == null) {
            adapter = new MatchedUserAdapter();
            loadUsers();
        }
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.filter).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter stops the retained adapter from holding on to the destroyed
        // RecyclerView.
        recyclerView.setAdapter(null);
        recyclerView = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        selectedFilterView = null;
        // Only the search request is cancelled with the view; the history request and the event
        // subscription live until onDestroy.
        if (disposables[2] != null) {
            disposables[2].dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = UserInfo.MINE.userId;
        disposables[0] = (new EventSubscriber<Event>() {

            @Override
            public void onNext(Event event) {
                // Event 1 reloads the list only when the current user id differs from the stored
                // one. Event 514 carries a UserProfile that is moved or added to the front.
                switch (event.what) {
                    case 1:
                        // the signed-in user may have changed
                        if (!userId.equals(UserInfo.MINE.userId)) {
                            userId = UserInfo.MINE.userId;
                            reloadUsers();
                        }
                        break;
                    case 514:
                        updateUser((UserProfile) event.obj);
                        break;
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        for (io.reactivex.disposables.Disposable d : disposables) {
            if (d != null) {
                d.dispose();
            }
        }
        super.onDestroy();
    }

    /**
     * Removes any existing entry equal to the user, then inserts the given profile at position 0.
     * With [A, B, C] and an update to C, the list becomes [C, A, B], holding the new object.
     */
    private void updateUser(UserProfile user) {
        int index = adapter.indexOf(user);
        if (index != -1) {
            adapter.removeAt(index);
        }
        adapter.insert(user, 0);
    }

    /**
     * Handles the fragment's own filter and search buttons and the buttons inside the filter
     * dialog, which were given this fragment as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all:
                selectFilter(v, -1);
                break;
            case R.id.male:
                selectFilter(v, 0);
                break;
            case R.id.female:
                selectFilter(v, 1);
                break;
            case R.id.ok:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // OK commits the pending choice; dismissing the dialog any other way leaves
                // savedGenderFilter unchanged.
                savedGenderFilter = genderFilter;
                break;
            case R.id.filter:
                showFilterDialog();
                break;
            case R.id.search:
                searchUser();
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads when the fragment becomes visible if no load has yet succeeded.
        if (isVisibleToUser && !usersLoaded) {
            loadUsers();
        }
    }

    private void loadUsers() {
        // Disposing the previous request means only the latest response replaces the list.
        if (disposables[1] != null) {
            disposables[1].dispose();
        }
        disposables[1] = MatchApi.applySchedulers(MatchApi.api.getMatchHistory())
                .subscribeWith(new MatchObserver<RespInfo<List<UserProfile>>>() {
                    @Override
                    public void onResult(int code, RespInfo<List<UserProfile>> resp) {
                        if (resp != null && resp.data != null) {
                            adapter.replaceAll(resp.data);
                            usersLoaded = true;
                        }
                    }
                });
    }

    private void reloadUsers() {
        usersLoaded = false;
        // Empties the list and resets the loaded flag before fetching for the new user.
        adapter.replaceAll(null);
        loadUsers();
    }

    private void searchUser() {
        // The progress dialog occupies the shared dialog field until the result arrives or the
        // dialog is cancelled.
        dialog = DialogUtils.showProgressDialog(getActivity(), R.string.prompt_searching);
        disposables[2] = MatchApi.applySchedulers(MatchApi.api.findUsers(savedGenderFilter))
                .subscribeWith(new MatchObserver<RespInfo<UserProfile>>() {
                    @Override
                    public void onResult(int code, RespInfo<UserProfile> resp) {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        if (resp != null && resp.data != null) {
                            ChatActivity.start(getActivity(), resp.data);
                        } else {
                            Toast.makeText(getContext(), R.string.search_failed, Toast
                                    .LENGTH_SHORT).show();
                        }
                    }
                });
        // Cancelling the progress dialog disposes the search, so a late result neither opens a
        // chat nor shows a toast.
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(
                    android.content.DialogInterface dialog) {
                if (disposables[2] != null) {
                    disposables[2].dispose();
                    disposables[2] = null;
                }
            }
        });
    }

    private void selectFilter(View selectedView, int gender) {
        // Tapping the option that is already selected does nothing; otherwise the highlight moves
        // and the pending filter changes.
        if (selectedFilterView != selectedView) {
            genderFilter = gender;
            if (selectedFilterView != null) {
                selectedFilterView.setSelected(false);
            }
            selectedFilterView = selectedView;
            selectedFilterView.setSelected(true);
        }
    }

    private void showFilterDialog() {
        dialog = DialogUtils.createDialog(getActivity(), R.layout.dialog_match_filter);
        View all = dialog.findViewById(R.id.all);
        all.setOnClickListener(this);
        View male = dialog.findViewById(R.id.male);
        male.setOnClickListener(this);
        View female = dialog.findViewById(R.id.female);
        female.setOnClickListener(this);
        // Each opening starts from the committed filter, so choices made before a dismiss without
        // OK are dropped. 0 highlights male, 1 highlights female, and -1 or any other value
        // highlights all.
        genderFilter = savedGenderFilter;
        switch (savedGenderFilter) {
            case 0:
                selectedFilterView = male;
                break;
            case 1:
                selectedFilterView = female;
                break;
            default:
                selectedFilterView = all;
                break;
        }
        selectedFilterView.setSelected(true);
        // Clearing these on dismiss keeps later taps and onDestroyView from acting on a dialog
        // that is already closed.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                selectedFilterView = null;
                PlayListFragment.this.dialog = null;
            }
        });
        View ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(this);
        dialog.show();
    }
}
