/*
 * Lists donor entries below a header row with donation controls, all read from one ContactInfo
 * list. Position 0 is the header, built from the first entry's description and payment details.
 * Each later position p shows entry p - 1, so the first entry also appears as the first donor row
 * and gets the positionFirst marker. The header's donate button opens a dialog of payment methods,
 * whose rows lead to copy-to-clipboard or open-website choices, and the help button shows an
 * explanation dialog. The context must be a Donations activity, because the donate dialog is
 * inflated through its layout inflater.
 */
package com.calvibex.ad.adapter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.holders.AmountViewHolder;
import com.calvibex.ad.holders.DonateViewHolder;
import com.calvibex.ad.model.ContactInfo;
import com.calvibex.ad.ui.activity.Donations;

import java.util.List;

public class DonationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; any other value
     * makes onCreateViewHolder throw.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    /**
     * Hold only the most recently bound holders, because each bind overwrites them.
     */
    private DonateViewHolder headerHolder;
    private AmountViewHolder itemHolder;
    private List<ContactInfo> donations;
    private Context context;

    public DonationAdapter(Context context, List<ContactInfo> donations) {
        this.donations = donations;
        this.context = context;
    }

    /**
     * Offers a single option whose label is the copy text followed by amount. Choosing it puts
     * number on the clipboard as plain text.
     */
    private void showCopyDialog(final String amount, final String number) {
        String[] options = new String[]{context.getString(R.string.copy_donate_number) + amount};
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("data", number);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, R.string.copied_donate, Toast.LENGTH_SHORT).show();
            }
        });
        alert.show();
    }

    /**
     * Choice 0 copies the number as in showCopyDialog. Choice 1 parses url and opens it in a
     * custom tab through AppUtils.
     */
    private void showDonateOptions(final String amount, final String number, final String url) {
        String[] options = new String[]{context.getString(R.string.copy_donate_number) + amount, context.getString(R.string.visit_website_donate)};
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which)
                {
                    case 0:
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("data", number);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, R.string.copied_donate, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Uri uri = Uri.parse(url);
                        AppUtils.openCustomTab(context, uri);
                        break;
                    }
            }
        });
        alert.show();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AmountViewHolder) {
            itemHolder = (AmountViewHolder) holder;
            // Rows are shifted by one for the header: with three entries, rows 1 to 3 show entries
            // 0 to 2.
            final ContactInfo contact = donations.get(position - 1);
            itemHolder.name.setText(contact.getName());
            itemHolder.amount.setText(contact.getAmount());
            // Holders are recycled, so the marker is set back to GONE on every row except position
            // 1.
            itemHolder.positionFirst.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            itemHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The entry's link is opened in a custom tab. If an
                        // ActivityNotFoundException is thrown, the tap ends with no message.
                        Uri uri = Uri.parse(contact.getLink());
                        AppUtils.openCustomTab(context, uri);
                    } catch (ActivityNotFoundException ignored) {
                        // No app can open the link
                    }
                }
            });
        } else if (holder instanceof DonateViewHolder) {
            // The header reads entry 0, which is also shown as the first donor row.
            final ContactInfo contact = donations.get(position);
            headerHolder = (DonateViewHolder) holder;
            headerHolder.text.setText(contact.getDescription());
            headerHolder.donateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the context to be a Donations activity. The dialog view is
                    // built fresh on every tap, so its texts always show the current entry's
                    // values.
                    View donateView = ((Donations) context).getLayoutInflater().inflate(R.layout.dialog_donate, null);
                    LinearLayout layoutQiwi = (LinearLayout) donateView.findViewById(R.id.layout_qiwi);
                    LinearLayout layoutCard = (LinearLayout) donateView.findViewById(R.id.layout_card);
                    LinearLayout layoutYM = (LinearLayout) donateView.findViewById(R.id.layout_ym);
                    TextView textQiwi = (TextView) donateView.findViewById(R.id.qiwi_text);
                    TextView textCard = (TextView) donateView.findViewById(R.id.card_text);
                    TextView textYM = (TextView) donateView.findViewById(R.id.ym_text);
                    textQiwi.setText(contact.getQiwi());
                    textCard.setText(contact.getCard());
                    textYM.setText(contact.getYandexMoney());
                    layoutQiwi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDonateOptions(context.getString(R.string.qiwi_number), contact.getQiwi(), "https://qiwi.com/");
                        }
                    });
                    // The card row offers only copying, while the other two methods also offer
                    // their payment website.
                    layoutCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCopyDialog(context.getString(R.string.card_number), contact.getCard());
                        }
                    });
                    layoutYM.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDonateOptions(context.getString(R.string.yandex_money_number), contact.getYandexMoney(), "https://money.yandex.com/");
                        }
                    });
                    // The only button, labeled Cancel, just dismisses the dialog; setCancelable
                    // also lets a back press or an outside tap close it.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context)
                            .setTitle("Помощь проекту")
                            .setView(donateView)
                            .setPositiveButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alert.setCancelable(true);
                    alert.show();
                }
            });
            headerHolder.helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context)
                            .setTitle(R.string.mecenat_whois)
                            .setMessage(R.string.mecenat_description)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alert.setCancelable(true);
                    alert.show();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.donations_header, null);
            return new DonateViewHolder(view);
        } else if (viewType == ITEM) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_donation, null);
            return new AmountViewHolder(view);
        }
        // Reached only for a view type other than HEADER or ITEM, which getItemViewType never
        // returns.
        throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so every other position is a donor row.
        if (isHeaderPosition(position)) return HEADER;
        return ITEM;
    }

    @Override
    public int getItemCount() {
        // The header reads the first entry, so there is no header row without one
        return donations.isEmpty() ? 0 : donations.size() + 1;
    }

    private boolean isHeaderPosition(int pos) {
        return pos == 0;
    }
}
