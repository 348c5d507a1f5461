/*
 * Lists notes with a shortened title and a subtitle, and lets each row delete its note after a
 * confirmation dialog. A delete goes through a NotesDatabaseHelper built with the adapter's
 * noteKey, then removes the entry from the shared list and tells RecyclerView which row went away.
 * Taps elsewhere on a row go to the listener set through setOnItemClickListener.
 */
package ph.zennolix.calculatorvault.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.ListOption;
import ph.zennolix.calculatorvault.NotesDatabaseHelper;
import ph.zennolix.calculatorvault.R;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> {
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;

    Activity activity;
    ArrayList<ListOption> notes;
    /**
     * Passed to each NotesDatabaseHelper created for a delete.
     */
    String noteKey;

    public NotesAdapter(Activity activity, ArrayList<ListOption> notes, String noteKey) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.notes = notes;
        this.noteKey = noteKey;
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, final int position) {
        String itemName = notes.get(position).name;
        String itemSubName = notes.get(position).subtitle;

        // Titles longer than 9 characters keep their first 10 plus "...", so "Shopping list" shows
        // as "Shopping l...".
        if (itemName.length() > 9) itemName = itemName.substring(0, 10) + "...";
        holder.titleText.setText(itemName);
        holder.bodyText.setText(itemSubName);
        // The tag is set on every bind because holders are reused for other positions.
        holder.deleteButton.setTag(position);



    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.raw_item_notes, viewGroup, false);
        NoteViewHolder viewHolder = new NoteViewHolder(view);
        return viewHolder;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        Button deleteButton;
        TextView bodyText;


        public NoteViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.textView1);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
            bodyText = (TextView) itemView.findViewById(R.id.textView2);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The note is changed only if the user confirms; Cancel just closes the
                    // dialog.
                    new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("Won't be able to recover this note?")
                            .setConfirmText("Yes,Delete it!")
                            .setCancelText("No,Cancel!")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // The database entry is deleted by the note's name, then the
                                    // list entry at the same position is removed. Both steps rely
                                    // on the row still pointing at that note when the dialog is
                                    // confirmed.
                                    NotesDatabaseHelper notesDatabaseHelper = new NotesDatabaseHelper(activity, noteKey);
                                    notesDatabaseHelper.deleteNote(notes.get(getAdapterPosition()).name);
                                    notes.remove(getAdapterPosition());
                                    // getAdapterPosition is read before this notify, while it
                                    // still gives the removed row's index. The notify lets
                                    // RecyclerView animate the removal and shift the rows after
                                    // it.
                                    NotesAdapter.this.notifyItemRemoved(getAdapterPosition());


                                    sDialog.dismiss();

                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                                }
                            })
                            .show();

                }
            });


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap is ignored when no listener is set.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }

        }


    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
