/*
 * Shows a VideoView filling the fragment that plays a pull URL and, on the first play, opens
 * ChatFragment for the chat room as a dialog over it. Callers set the URL and room through init,
 * then call startVideo once the view exists.
 */
package com.ixsario.khbu.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

/**
 * 直播画面：播放拉流地址，并以对话框显示聊天层 ChatFragment（只显示一次）
 */
public class LiveFragment extends Fragment {

    private VideoView videoView;
    private String videoPath;
    private String chatroomId;
    private String token;
    private ChatFragment chatFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new VideoView(getContext());
        return videoView;
    }

    public LiveFragment init(String videoPath, String chatroomId, String token) {
        this.videoPath = videoPath;
        this.chatroomId = chatroomId;
        this.token = token;
        return this;
    }

    public void startVideo() {
        // Requires onCreateView to have run, since videoView is created there.
        videoView.setVideoPath(videoPath);
        videoView.start();
        if (chatFragment == null) {
            chatFragment = ChatFragment.newInstance(chatroomId);
            chatFragment.show(getChildFragmentManager(), "chat");
        }
    }
}
