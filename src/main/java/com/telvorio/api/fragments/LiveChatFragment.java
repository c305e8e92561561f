/*
 * Shows a live two-way chat between interview participants, using the chat client owned by the
 * hosting live activity. On attach the fragment checks the activity type and registers itself for
 * chat callbacks, and on detach it unregisters and re-enables the activity's main view. The
 * transcript list reads messages directly from the client through the nested adapter, and each
 * received message refreshes the list and marks everything as read. The bottom inset that the
 * activity asks for is applied in three places: the input's background inset, the send button's
 * bottom margin and the input's height reduction. refreshScreenHeight reapplies all three when
 * that inset changes.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.views.ReducedClickHeightEditText;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.sharejs.ChatClient;

/**
 * Fragment Contains two-way chat functionality
 */
public class LiveChatFragment extends Fragment implements ChatClient.ChatCallback, View.OnClickListener {
    /**
     * View references filled in by onCreateView and later reused by refreshScreenHeight and
     * sendMessage.
     */
    View root;
    ListView listView;
    ReducedClickHeightEditText chatInput;
    ChatAdapter adapter;
    int editTextDrawableHeight;
    /**
     * The white-plus-native background layer, kept so refreshScreenHeight can wrap it in a new
     * inset without rebuilding it.
     */
    LayerDrawable layerDrawable;
    Interview interview;

    public Interview getInterview() {
        // Reads the live interview from the shared app state on first use and caches it in the
        // field.
        if (interview == null) {
            interview = ApiState.getInstance().getAppStateAdapter().getLiveInterview();
        }
        return interview;
    }

    public ChatClient getChatClient() {
        // Every chat call goes through the activity, so the fragment must be attached when it
        // runs.
        return getLiveActivity().getChatClient();
    }

    public int getInsetPadding() {
        return getLiveActivity().requiredChatMarginBottom();
    }

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
    }

    public void refreshScreenHeight() {
        int insetPaddingBottom = getInsetPadding();
        // A new InsetDrawable is built with the current bottom inset, because an existing inset
        // cannot be resized.
        InsetDrawable inset = new InsetDrawable(layerDrawable, 0, 0, 0, insetPaddingBottom);
        Utils.setBackgroundDrawable(chatInput, inset);
        View send = root.findViewById(R.id.chat_send);
        RelativeLayout.LayoutParams sendParams = (RelativeLayout.LayoutParams) send.getLayoutParams();
        // Called from a global layout listener, so a layout is requested only on a change.
        if (sendParams.bottomMargin != insetPaddingBottom) {
            sendParams.bottomMargin = insetPaddingBottom;
            send.requestLayout();
        }
        chatInput.setReduceHeightBy(insetPaddingBottom);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment relies on the activity for the chat client and the inset margin, so any
        // other host is rejected immediately.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }

        // Registration lets the client call onMessageReceived and onMessagesMarkedRead on this
        // fragment until onDetach unregisters it.
        getChatClient().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregisters first so no chat callback reaches the fragment once it is detached.
        getChatClient().unregister(this);
        ((AbstractLiveActivity) getActivity()).enableMainView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_chat, container, false);
        final TextView empty = (TextView) root.findViewById(android.R.id.empty);
        empty.setText(R.string.chat_seen_by_both);

        AbstractLiveActivity liveActivity = (AbstractLiveActivity) getActivity();

        adapter = new ChatAdapter(liveActivity, getChatClient());

        listView = (ListView) root.findViewById(R.id.chat_transcript);
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
        // Normal transcript mode scrolls to new items only when the list is already at the bottom,
        // and stack-from-bottom keeps a short transcript anchored at the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setStackFromBottom(true);

        // Send the message on the IME send action or on a key-down editor event.
        chatInput = (ReducedClickHeightEditText) root.findViewById(R.id.chat_input);
        chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The && parts bind tighter than ||, so this means: the send action, or an
                // IME_NULL event that is a non-null key-down.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL && event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                // Returning true consumes every editor action, including the ones that do not
                // send.
                return true;
            }
        });

        // Layer a white background under the edit text's own background, inset at the bottom.
        Drawable[] drawables = new Drawable[]{
                new ColorDrawable(getResources().getColor(R.color.white)),
                chatInput.getBackground()
        };
        // Measured from the edit text's own background, which is the second layer.
        editTextDrawableHeight = drawables[1].getIntrinsicHeight();
        final int editTextPaddingHeight = editTextDrawableHeight - chatInput.getPaddingTop();

        int insetPaddingBottom = getInsetPadding();
        // In a LayerDrawable the first layer is drawn at the bottom, so the white color sits
        // behind the native background.
        layerDrawable = new LayerDrawable(drawables);
        InsetDrawable inset = new InsetDrawable(layerDrawable, 0, 0, 0, insetPaddingBottom);
        Utils.setBackgroundDrawable(chatInput, inset);

        // Match the send button's bottom margin to the inset.
        View send = root.findViewById(R.id.chat_send);
        ((RelativeLayout.LayoutParams) send.getLayoutParams()).bottomMargin = insetPaddingBottom;
        send.setOnClickListener(this);

        // The input's height is reduced by the same inset as its background and the send margin,
        // so the three stay aligned.
        chatInput.setReduceHeightBy(insetPaddingBottom);

        // Opening the chat counts as reading it, and the list then jumps to the newest message at
        // the end.
        getChatClient().markAllAsRead();
        listView.setSelection(adapter.getCount() - 1);

        return root;
    }

    public void sendMessage() {
        // Sends the text as typed, with no trimming or empty check, and then clears the field.
        getChatClient().sendMessage(chatInput.getText().toString());
        chatInput.setText("");
    }

    @Override
    public void onMessageReceived(ChatClient.ChatMessage msg) {
        // The adapter reads the transcript from the client live, so a notify is enough to show the
        // new message; it is marked read at once because the chat is on screen.
        adapter.notifyDataSetChanged();
        getChatClient().markAllAsRead();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_send) {
            sendMessage();
        }
    }

    @Override
    public void onMessagesMarkedRead() {}

    /**
     * Adapter for chat view
     */
    public static class ChatAdapter extends BaseAdapter {
        /**
         * These values are view-type indices, so they must stay within 0 up to getViewTypeCount()
         * minus 1.
         */
        private static final int TYPE_MINE = 1;
        private static final int TYPE_THEIRS = 0;
        final LayoutInflater inflater;
        final ChatClient chat;

        public ChatAdapter(Activity activity, ChatClient chatClient) {
            inflater = LayoutInflater.from(activity);
            chat = chatClient;
        }

        @Override
        public int getItemViewType(int position) {
            ChatClient.ChatMessage msg = getItem(position);
            if (msg.isMessageFromMe) {
                return TYPE_MINE;
            }
            return TYPE_THEIRS;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // The count and the items come straight from the client's transcript list and are not
            // copied, so they always reflect its current contents.
            return chat.getTranscript().size();
        }

        @Override
        public ChatClient.ChatMessage getItem(int position) {
            return chat.getTranscript().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // ListView only passes a convertView of the same view type, so a layout is inflated
            // only when there is none to reuse.
            if (view == null) {
                int type = getItemViewType(position);
                int layout = type == TYPE_MINE
                        ? R.layout.view_chat_mine
                        : R.layout.view_chat_theirs;
                view = inflater.inflate(layout, parent, false);
            }

            ChatClient.ChatMessage message = getItem(position);

            TextView speaker = (TextView) view.findViewById(R.id.speaker);
            // The speaker field is filled only when the inflated layout contains one.
            if (speaker != null) {
                speaker.setText(message.name);
            }

            ((TextView) view.findViewById(R.id.chat_time_stamp)).setText(ViewUtils.makeTimeShort(view.getContext(), message.timestamp));
            ((TextView) view.findViewById(R.id.chat_message)).setText(message.message);

            return view;
        }
    }
}
