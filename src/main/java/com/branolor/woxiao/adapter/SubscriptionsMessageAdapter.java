/*
 * Shows one subscription's article packages as cards in two row layouts. A package with one
 * article gets a large card with its date, title, optional summary and a wide title image. A
 * package with several articles gets a header card for the first article and small rows for the
 * rest, built by initLinerLayout. getViewTypeCount and getItemViewType keep each recycled view
 * matched to its layout, so getView can cast the tag to the holder for that type. Every tap goes
 * through IntentWebView, which opens a URL built from the package key and the article key.
 */
package com.branolor.woxiao.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.joooonho.SelectableRoundedImageView;
import com.squareup.picasso.Picasso;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.R;
import com.branolor.woxiao.entity.subscription.ArticleEntity;
import com.branolor.woxiao.entity.subscription.ArticlePackageEntity;
import com.branolor.woxiao.ui.WebAppActivity;
import com.branolor.woxiao.util.TimeUtils;
import com.branolor.woxiao.util.ToolUtils;

import java.util.List;

public class SubscriptionsMessageAdapter extends BaseAdapter {

    /**
     * Row types: a package with one article is a big item, and one with more is multiterm.
     */
    private static final int TYPE_BIGITEM = 0;
    private static final int TYPE_MULTITERM = 1;
    /**
     * Public and held by reference, so outside code can change the list; it must then call
     * notifyDataSetChanged.
     */
    public List<ArticlePackageEntity> data;
    private Context mContext;
    private LayoutInflater layoutInflater;

    public SubscriptionsMessageAdapter(Context context, List<ArticlePackageEntity> data) {
        this.mContext = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns. Otherwise the list could hand back a
        // convertView of the other layout and the holder cast would fail.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty article list also maps to TYPE_BIGITEM, and getView then fails on get(0), so
        // each package needs at least one article.
        return data.get(position).getArticles().size() > 1 ? TYPE_MULTITERM : TYPE_BIGITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        int type = getItemViewType(position);
        final ArticlePackageEntity item = data.get(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_BIGITEM:
                    convertView = layoutInflater.inflate(R.layout.message_subscriptions_itemview, null);
                    BigViewHolder bigViewHolder = new BigViewHolder();
                    bigViewHolder.top_sdate = (TextView) convertView.findViewById(R.id.id_cardview_top_sdate);
                    // The card's views sit inside an included layout, so they are looked up
                    // through the include's root.
                    View includeView = convertView.findViewById(R.id.id_include_cardview);
                    bigViewHolder.cardView = (CardView) includeView.findViewById(R.id.id_card_view);
                    bigViewHolder.title = (TextView) includeView.findViewById(R.id.id_cardview_tv_title);
                    bigViewHolder.sdate = (TextView) includeView.findViewById(R.id.id_cardview_tv_date);
                    bigViewHolder.memo = (TextView) includeView.findViewById(R.id.id_cardview_tv_memo);
                    bigViewHolder.img = (SelectableRoundedImageView) includeView.findViewById(R.id.id_cardview_img);
                    viewHolder = bigViewHolder;
                    break;
                case TYPE_MULTITERM:
                    convertView = layoutInflater.inflate(R.layout.message_subscriptions_itemview2, null);
                    MultitermViewHolder multitermViewHolder = new MultitermViewHolder();
                    multitermViewHolder.top_sdate = (TextView) convertView.findViewById(R.id.id_cardview_top_sdate);
                    View includeView2 = convertView.findViewById(R.id.id_include_cardview);
                    multitermViewHolder.title = (TextView) includeView2.findViewById(R.id.id_cardview_tv_title);
                    multitermViewHolder.img = (SelectableRoundedImageView) includeView2.findViewById(R.id.id_cardview_img);
                    multitermViewHolder.linearLayout = (LinearLayout) includeView2.findViewById(R.id.id_cardview_linearlayout);
                    viewHolder = multitermViewHolder;
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            // The cast holds because the view type fixes which holder subclass the tag carries.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        switch (type) {
            case TYPE_BIGITEM:
                BigViewHolder bigViewHolder = (BigViewHolder) viewHolder;
                // Rebound on each bind so a recycled card opens the current package's first
                // article.
                bigViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentWebView(Constants.MPWEB_URL + item.getKeyID() + "/" + item.getArticles().get(0).getKeyID());
                    }
                });
                bigViewHolder.top_sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(item.getPublishTime())));
                bigViewHolder.title.setText(item.getArticles().get(0).getTitle());
                // A null or blank summary hides the memo line; otherwise the memo shows the
                // trimmed text.
                if (item.getArticles().get(0).getSummary() == null || StringUtil.isEmpty(item.getArticles().get(0).getSummary().trim())) {
                    bigViewHolder.memo.setVisibility(View.GONE);
                } else {
                    bigViewHolder.memo.setVisibility(View.VISIBLE);
                    bigViewHolder.memo.setText(item.getArticles().get(0).getSummary().trim());
                }

                // When an article has no title image, the view is reset to the placeholder, so a
                // recycled row does not keep a previous package's picture.
                if (item.getArticles().get(0).getTitleImage() != null && !StringUtil.isEmpty(item.getArticles().get(0).getTitleImage())) {
                    // Requests a width of twice the screen width in dp and a fixed height of 320.
                    // If px2dip gives 360 for the screen, w=720.
                    String icon_url = Constants.MPIMAGE_URL + "?t=1&w=" + ToolUtils.px2dip(mContext, ToolUtils.getScreenWidth(mContext)) * 2 + "&h=320&img=" + item.getArticles().get(0).getTitleImage();
                    System.out.println(icon_url);
                    Picasso.with(mContext).load(icon_url).placeholder(R.mipmap.no_image).error(R.mipmap.no_image).into(bigViewHolder.img);
                } else {
                    // Cancelling stops a pending load for the previous row from landing after the
                    // placeholder is set.
                    Picasso.with(mContext).cancelRequest(bigViewHolder.img);
                    bigViewHolder.img.setImageResource(R.mipmap.no_image);
                }

                break;
            case TYPE_MULTITERM:
                MultitermViewHolder multitermViewHolder = (MultitermViewHolder) viewHolder;
                multitermViewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentWebView(Constants.MPWEB_URL + item.getKeyID() + "/" + item.getArticles().get(0).getKeyID());
                    }
                });
                // Only the first article fills the header; the date is the package's publish time.
                multitermViewHolder.title.setText(item.getArticles().get(0).getTitle());
                multitermViewHolder.top_sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(item.getPublishTime())));

                if (item.getArticles().get(0).getTitleImage() != null && !StringUtil.isEmpty(item.getArticles().get(0).getTitleImage())) {
                    String icon_url = Constants.MPIMAGE_URL + "?t=1&w=" + ToolUtils.px2dip(mContext, ToolUtils.getScreenWidth(mContext)) * 2 + "&h=320&img=" + item.getArticles().get(0).getTitleImage();
                    System.out.println(icon_url);
                    Picasso.with(mContext).load(icon_url).placeholder(R.mipmap.no_image).error(R.mipmap.no_image).into(multitermViewHolder.img);
                } else {
                    Picasso.with(mContext).cancelRequest(multitermViewHolder.img);
                    multitermViewHolder.img.setImageResource(R.mipmap.no_image);
                }

                // the first article is the header card; the rest are listed below it
                if (item.getArticles().size() - 1 > 0) {
                    // MULTITERM means at least two articles, so this always runs here and clears
                    // rows left by a recycled view. With three articles, rows are rebuilt for
                    // indexes 1 and 2.
                    multitermViewHolder.linearLayout.removeAllViews();
                    for (int i = 1; i < item.getArticles().size(); i++) {
                        // Each sub row is freshly inflated with a null parent, so it carries no
                        // image or state from an earlier bind.
                        View v = LayoutInflater.from(mContext).inflate(R.layout.message_subscriptions_item4_listitem, null);
                        initLinerLayout(v, item.getArticles().get(i), item.getKeyID(), i);
                        multitermViewHolder.linearLayout.addView(v);
                    }
                }
                break;
        }
        return convertView;
    }

    /**
     * Binds one freshly inflated sub row with its title, tap handler and optional thumbnail. i is
     * the article's index in the package; at 1 the row sits directly under the header, and its
     * divider line is hidden.
     */
    public void initLinerLayout(View v, final ArticleEntity article, final String packageKeyID, int i) {
        final LinerListViewHolder linerViewHolder = new LinerListViewHolder();
        linerViewHolder.rl = (RelativeLayout) v.findViewById(R.id.id_subcription_item4_listitem_rl);
        linerViewHolder.title = (TextView) v.findViewById(R.id.id_subcription_item4_listitem_title);
        linerViewHolder.img = (ImageView) v.findViewById(R.id.id_subcription_item4_listitem_img);
        linerViewHolder.line = v.findViewById(R.id.id_subcription_item4_listitem_line);
        if (i == 1) {
            linerViewHolder.line.setVisibility(View.GONE);
        }
        linerViewHolder.rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is the web base URL, then the package key, a slash and this article's
                // key.
                IntentWebView(Constants.MPWEB_URL + packageKeyID + "/" + article.getKeyID());
            }
        });
        linerViewHolder.title.setText(article.getTitle());
        if (article.getTitleImage() != null && !StringUtil.isEmpty(article.getTitleImage())) {
            // Thumbnails request 50 by 50 in the URL. Without a title image the image view is
            // hidden instead of showing a placeholder.
            String icon_url = Constants.MPIMAGE_URL + "?t=1&w=50&h=50&img=" + article.getTitleImage();
            System.out.println(icon_url);
            Picasso.with(mContext).load(icon_url).placeholder(R.mipmap.no_image).error(R.mipmap.no_image).into(linerViewHolder.img);
            linerViewHolder.img.setVisibility(View.VISIBLE);
        } else {
            linerViewHolder.img.setVisibility(View.GONE);
        }
    }

    /**
     * Starts WebAppActivity with the URL and a fixed title. Unlike the notice adapter's link
     * handler, it sets no ISZOME extra.
     */
    public void IntentWebView(String url) {
        Intent webappIntent = new Intent(mContext, WebAppActivity.class);
        webappIntent.putExtra("OPEN_URL", url);
        webappIntent.putExtra("TITLE", "学优");
        mContext.startActivity(webappIntent);
    }

    /**
     * Fields shared by both holders; getView casts to the subclass that matches the row's view
     * type.
     */
    public class ViewHolder {
        CardView cardView;
        TextView top_sdate;
    }




    /**
     * Holder for the single-article card.
     */
    private final class BigViewHolder extends ViewHolder {
        public TextView title;
        public TextView sdate;
        public TextView memo;
        public SelectableRoundedImageView img;


    }

    /**
     * Holder for the header card and the container of extra article rows.
     */
    private final class MultitermViewHolder extends ViewHolder {
        public LinearLayout linearLayout;
        public SelectableRoundedImageView img;
        public TextView title;

    }

    /**
     * Holds one sub row's views. initLinerLayout builds it for each row and does not keep it in a
     * tag.
     */
    public class LinerListViewHolder {
        RelativeLayout rl;
        TextView title;
        ImageView img;
        View line;
    }

}
