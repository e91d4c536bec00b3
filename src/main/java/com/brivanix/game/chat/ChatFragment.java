/*
 * Shows the conversation list and the friend count, and keeps both current by reacting to events.
 * onViewCreated builds the adapter once from ChatManager.conversations and creates one
 * EventSubscriber. Its handler turns each event code into an adapter change: a row is inserted,
 * moved, removed or redrawn, or the friend count is refreshed. The adapter and the subscriber live
 * as long as the fragment, while the views are dropped in onDestroyView, so a later onViewCreated
 * reattaches the same adapter. The subscriber is disposed only in onDestroy.
 */
package com.brivanix.game.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseFragment;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.friends.FriendListManager;
import com.brivanix.game.im.ChatManager;
import com.brivanix.game.im.IMConversation;

import io.reactivex.disposables.Disposable;

public class ChatFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ChatListAdapter adapter;
    private TextView friendCountView;

    private Disposable eventDisposable;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.chat_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter outlives the view, so it is filled from ChatManager.conversations only the
        // first time. A recreated view reuses the rows that events have already updated.
        if (adapter == null) {
            adapter = new ChatListAdapter();
            adapter.replaceAll(ChatManager.conversations);
        }
        // Created once per fragment. The handler works on the adapter directly, so events keep
        // updating it even while no view is attached; setFriendCount checks for the missing text
        // view.
        if (eventDisposable == null) {
            eventDisposable = new EventSubscriber() {
                @Override
                public void onNext(Object o) {
                    handleEvent((Event) o);
                }

                public void handleEvent(Event event) {
                    // Each case casts event.obj to the type that its event code carries; an object
                    // of another type would throw ClassCastException here.
                    switch (event.what) {
                        // friend list changes
                        case 1024:
                        case 1025:
                        case 1026:
                            setFriendCount(FriendListManager.friends.size());
                            break;
                        case 8192:
                            // New conversations always go to the top of the list.
                            adapter.insert((IMConversation) event.obj, 0);
                            break;
                        case 8195:
                            adapter.replaceAll(ChatManager.conversations);
                            break;
                        case 8193:
                            refreshChat((IMConversation) event.obj);
                            break;
                        case 8194:
                            adapter.remove((IMConversation) event.obj);
                            break;
                        case 4097:
                        case 8196:
                            // A conversation that is not in the adapter gives -1 and is skipped
                            // rather than redrawn.
                            int position = adapter.indexOf((IMConversation) event.obj);
                            if (position != -1) {
                                adapter.notifyItemChanged(position);
                            }
                            break;
                        // profile changes: refresh the conversation with that peer
                        case 1027:
                        case 1028:
                        case 256:
                            // Only the first row whose peer id equals the profile's userId is
                            // redrawn, because the loop breaks there.
                            UserProfile profile = (UserProfile) event.obj;
                            int count = adapter.getItemCount();
                            for (int i = 0; i < count; i++) {
                                IMConversation conversation = adapter.getItem(i);
                                if (conversation.getPeerId().equals(profile.userId)) {
                                    adapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                            break;
                    }
                }
            };
        }
        // Set on every view creation, because onDestroyView detaches the adapter.
        recyclerView.setAdapter(adapter);

        friendCountView = (TextView) view.findViewById(R.id.friend_info);
        // Shows the current count right away; later changes arrive through the friend events
        // handled above.
        setFriendCount(FriendListManager.friends.size());

        View friendButton = view.findViewById(R.id.friend_list);
        friendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FriendActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before dropping the view unlinks the old RecyclerView from the
        // adapter, which this fragment keeps across view recreation.
        recyclerView.setAdapter(null);
        recyclerView = null;
        friendCountView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (eventDisposable != null) {
            // Stops event delivery; after this the handler no longer touches the adapter.
            eventDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Moves an updated conversation to the top. For example, a conversation at position 3 is
     * removed there and inserted at 0, which shifts rows 0 to 2 down by one. At position 0 it is
     * only redrawn, and if it is absent nothing happens.
     */
    private void refreshChat(IMConversation conversation) {
        int position = adapter.indexOf(conversation);
        switch (position) {
            case -1:
                break;
            case 0:
                adapter.notifyItemChanged(0);
                break;
            default:
                adapter.removeAt(position);
                adapter.insert(conversation, 0);
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void setFriendCount(int count) {
        // The null check covers events that arrive after onDestroyView has cleared the view.
        if (friendCountView != null) friendCountView.setText(Integer.toString(count));
    }
}
