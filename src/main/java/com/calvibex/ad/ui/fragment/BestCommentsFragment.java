/*
 * Shows up to three comments passed in the fragment arguments, each in a fixed slot with author,
 * HTML body and avatar. Bodies are limited to five lines and expand or collapse when their slot is
 * tapped. Empty slots are hidden, and when all three are empty the list is replaced by an
 * add-comment link. Both that link and the show-all row open the Comments activity for the same
 * id, but adding requires a non-empty loginId. onDetach clears a field inside the support Fragment
 * class by reflection.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.R;
import com.calvibex.ad.ui.activity.Comments;
import com.calvibex.ad.view.ExpandableTextView;
import com.calvibex.ad.view.MediumTextView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;

public class BestCommentsFragment extends Fragment {

    /**
     * Sizes every per-slot array, but the view lookups below are written out for exactly three
     * ids, so changing it also needs layout and lookup changes.
     */
    private int commentCount = 3;

    private String[] names, images, comments;

    /**
     * Holds each comment's line count measured before the five-line limit is applied.
     */
    private Integer[] lineCounts = new Integer[commentCount];

    private CardView cardView;

    private boolean expanded = false;
    private String animeId, loginId;

    private LinearLayout commentsLayout, loadLayout;

    private MediumTextView[] authorViews = new MediumTextView[commentCount];
    private ExpandableTextView[] commentViews = new ExpandableTextView[commentCount];
    private CircleImageView[] avatarViews = new CircleImageView[commentCount];
    private RelativeLayout[] commentLayouts = new RelativeLayout[commentCount];
    private RelativeLayout showAllLayout;

    private TextView addCommentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_best_comments, null);

        showAllLayout = (RelativeLayout) view.findViewById(R.id.showAllComments);

        authorViews[0] = (MediumTextView) view.findViewById(R.id.author1);
        authorViews[1] = (MediumTextView) view.findViewById(R.id.author2);
        authorViews[2] = (MediumTextView) view.findViewById(R.id.author3);

        commentViews[0] = (ExpandableTextView) view.findViewById(R.id.comment1);
        commentViews[1] = (ExpandableTextView) view.findViewById(R.id.comment2);
        commentViews[2] = (ExpandableTextView) view.findViewById(R.id.comment3);

        avatarViews[0] = (CircleImageView) view.findViewById(R.id.avatar1);
        avatarViews[1] = (CircleImageView) view.findViewById(R.id.avatar2);
        avatarViews[2] = (CircleImageView) view.findViewById(R.id.avatar3);

        commentLayouts[0] = (RelativeLayout) view.findViewById(R.id.comment_one);
        commentLayouts[1] = (RelativeLayout) view.findViewById(R.id.comment_two);
        commentLayouts[2] = (RelativeLayout) view.findViewById(R.id.comment_three);

        commentsLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
        loadLayout = (LinearLayout) view.findViewById(R.id.loadLayout);

        addCommentView = (TextView) view.findViewById(R.id.addComment);

        cardView = (CardView) view.findViewById(R.id.CardView);

        cardView.setPreventCornerOverlap(false);

        // The arguments must carry "comments", "names" and "images" arrays with at least
        // commentCount entries, because the loop below indexes them directly.
        Bundle bundle = getArguments();
        if (bundle != null) {
            animeId = bundle.getString("id");
            loginId = bundle.getString("loginId");
            comments = bundle.getStringArray("comments");
            names = bundle.getStringArray("names");
            images = bundle.getStringArray("images");
        }

        int missingCount = 0;

        for (int i = 0; i < commentCount; i++) {
            // A null comment marks an empty slot; names[i] and images[i] are read only when the
            // comment is present.
            if (comments[i] != null) {
                authorViews[i].setText(names[i]);
                commentViews[i].setText(Html.fromHtml(comments[i]));
                // Picasso loads the avatar asynchronously, showing a solid colour while it loads
                // and R.drawable.placeholder if the load fails.
                Picasso.with(avatarViews[i].getContext()).load(images[i]).error(R.drawable.placeholder)
                        .placeholder(new ColorDrawable(0xffe0e0e0)).into(avatarViews[i]);
                // The line count is read before setMaxLines(5) so it reflects the full text.
                lineCounts[i] = commentViews[i].getLineCount();
                commentViews[i].setMaxLines(5);
            } else {
                missingCount++;
                commentLayouts[i].setVisibility(View.GONE);
            }
        }

        showAllLayout.setVisibility(View.VISIBLE);

        // With two null comments missingCount is 2, which is not 3, so the list is shown; only
        // when all three are null is it hidden and the add-comment link shown instead.
        if (missingCount != commentCount) {
            commentsLayout.setVisibility(View.VISIBLE);
        }
        else {
            commentsLayout.setVisibility(View.GONE);
            addCommentView.setVisibility(View.VISIBLE);
        }

        addCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loginId must not be null here; an empty value means the user is not logged in,
                // so a toast is shown instead of opening the screen.
                if (!loginId.isEmpty()) {
                    Intent intent = new Intent(getActivity(), Comments.class);
                    intent.putExtra("id", animeId);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.error_need_auth, Toast.LENGTH_SHORT).show();
                }
            }
        });

        showAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike adding, viewing all comments does not check loginId.
                Intent intent = new Intent(getActivity(), Comments.class);
                intent.putExtra("id", animeId);
                startActivity(intent);
            }
        });

        commentViews[0].setInterpolator(new OvershootInterpolator());
        commentViews[1].setInterpolator(new OvershootInterpolator());
        commentViews[2].setInterpolator(new OvershootInterpolator());

        for (int i = 0; i < commentCount; i++) {
            // Gives each listener its own fixed slot index to capture.
            final int position = i;

            commentLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expands or collapses this slot's text, animated with the overshoot
                    // interpolator set above.
                    commentViews[position].toggle();
                }
            });
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the fragment's internal "mChildFragmentManager" field through reflection
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Both failures are rethrown unchecked, so if the support library has no field with
            // that name, detaching fails with a crash.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
