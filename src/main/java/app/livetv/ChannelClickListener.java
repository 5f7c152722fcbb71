/*
 * Switches to the tapped channel: it sets it as current, saves its id under channel in the
 * playback preferences with an asynchronous apply, reloads playback and rebuilds the channel list.
 */
package app.livetv;

import android.content.Context;
import android.view.View;

import kr.co.bridator.livetv.LiveTvActivity;

public final class ChannelClickListener implements View.OnClickListener {
    public final LiveTvActivity activity;
    public final ChannelInfo channel;

    public ChannelClickListener(LiveTvActivity activity, ChannelInfo channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public final void onClick(View v) {
        activity.currentChannel = channel;
        activity.getSharedPreferences("playback", Context.MODE_PRIVATE).edit().putString(
                "channel", channel.id).apply();
        activity.loadChannel();
        activity.buildChannelList();
    }
}
