/*
 * Shows messages in a RecyclerView, where each MsgModel carries a JSON string with a sender name,
 * avatar URL, text and an iType flag. onBindViewHolder parses that JSON on every bind. When iType
 * is 0 it shows a circular avatar and the colored sender name before the text. When iType is 1 it
 * hides the avatar and puts a fixed colored label first.
 */
package com.ixsario.khbu.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixsario.khbu.R;
import com.ixsario.khbu.model.MsgModel;

import java.util.List;

import org.json.JSONObject;

public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder> {
    private List<MsgModel> mMsgList;
    private Context context;
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvMsgContent;
        ImageView  ivMsgIcon;
        public ViewHolder(View view) {
            super(view);
            ivMsgIcon = (ImageView)view.findViewById(R.id.ivMsgIcon);
            tvMsgContent = (TextView)view.findViewById(R.id.tvMsgContent);
        }
    }

    public  MsgAdapter(Context context,List<MsgModel> msgList) {
        mMsgList = msgList;
        this.context  = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try{
            MsgModel msg = mMsgList.get(position);
            // The constructor throws on malformed JSON, and each getter throws when its key is
            // absent; getInt also throws when the value is not numeric. The catch below takes any
            // of these and leaves the row's views as they were.
            JSONObject obj = new JSONObject(msg.getContent());
            String name = obj.getString("name");
            String headImg = obj.getString("headimg");
            String content = obj.getString("content");
            int chatType = obj.getInt("iType");
            // Any iType other than 0 or 1 matches neither branch, so a recycled holder keeps its
            // previous text and icon.
            if (chatType==0){
                // user message with avatar and sender name
                Glide.with(context).load(headImg).circleCrop().into(holder.ivMsgIcon);
                holder.tvMsgContent.setText(Html.fromHtml("<font color=\"#27cdde\">"+name+"：</font>"+content));
                holder.ivMsgIcon.setVisibility(View.VISIBLE);
            }else if(chatType==1){
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                holder.ivMsgIcon.setVisibility(View.INVISIBLE);
                holder.tvMsgContent.setText(Html.fromHtml("<font color=\"#27cdde\">系统消息："+"</font>"+content));
            }
        }catch (Exception e){

        }

    }

    @Override
    public int getItemCount() {
        return mMsgList.size();
    }
}
