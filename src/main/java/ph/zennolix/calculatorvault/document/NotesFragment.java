/*
 * Lists the notes of the current vault in a RecyclerView and opens ViewNoteActivity to create or
 * show a note. onCreateView registers the fragment as MainActivity's back handler, shows the notes
 * header and add button, and opens a NotesDatabaseHelper named after the vault folder. Each
 * onResume reloads all notes on a background task and builds a new adapter, so changes made in the
 * note screen appear on return. A back press replaces the frame with HomeFragment. The loaded list
 * and the host activity are kept in static fields.
 */
package ph.zennolix.calculatorvault.document;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.AppLockManager2;
import ph.zennolix.calculatorvault.ListOption;
import ph.zennolix.calculatorvault.NotesDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.ViewNoteActivity;
import ph.zennolix.calculatorvault.adapter.NotesAdapter;

public class NotesFragment extends Fragment implements MainActivity.BackPressHandler, NotesAdapter.OnItemClickListener {

    public static Activity activity;
    /**
     * Static, and replaced on every load; click handlers index into it by position, which matches
     * the adapter built from the same list.
     */
    public static ArrayList<ListOption> notes = new ArrayList<>();
    public static String currentFilter = "";
    NotesAdapter notesAdapter;
    RecyclerView recyclerView;
    /**
     * Folder name of the current vault, used as the database name and also sent as the "Dbnumber"
     * extra so the note screen works on the same database.
     */
    String dbNumber;
    NotesDatabaseHelper notesDb;

    /**
     * Opens the note screen in create mode: only the database name and the "new" flag are passed,
     * with no message or date.
     */
    View.OnClickListener newNoteListener= new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent(MainActivity.getCurrentActivity(), ViewNoteActivity.class);
            intent.putExtra("Dbnumber", dbNumber);
            intent.putExtra("new", true);
            startActivity(intent);
            }
    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            Intent intent = new Intent(MainActivity.getCurrentActivity(), ViewNoteActivity.class);
            intent.putExtra("message", notes.get(position).name);
            intent.putExtra("Dbnumber", dbNumber);
            intent.putExtra("date", notes.get(position).subtitle);
            // Started for a result with request code 45; the list is reloaded by onResume on
            // return whatever the result is.
            startActivityForResult(intent, 45);
        }
    };

    String tag = "main";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_notes, container, false);

        ((MainActivity) MainActivity.getCurrentActivity()).setBackPressHandler(this);
        // Kept statically so LoadNotesTask can pass this activity to the adapter it builds.
        activity = getActivity();
        // Shows the notes header and the add-note button and hides the two tool layouts.
        MainActivity.headerLayout.setVisibility(View.VISIBLE);
        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.GONE);
        MainActivity.addNoteLayout.setVisibility(View.VISIBLE);

        MainActivity.addNoteLayout.setOnClickListener(newNoteListener);
        recyclerView = v.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.getCurrentActivity()));
        // Read from StorageUtils each time the view is created, so the database opened here
        // follows the vault folder current at that moment.
        dbNumber = StorageUtils.vaultFolder.getName();
        notesDb = new NotesDatabaseHelper(MainActivity.getCurrentActivity(), dbNumber);
        // Runs the app-lock check every time this view is created.
        AppLockManager2.checkLock(MainActivity.getCurrentActivity());
        return v;
    }

    @Override
    public void onResume() {
        // Runs on every resume, including the first one after onCreateView, so notes added or
        // edited in ViewNoteActivity show up when the user comes back.
        new LoadNotesTask().execute();
        super.onResume();
    }

    /**
     * Adapter click path; it sends the same extras as itemClickListener: the note's name under
     * "message" and its subtitle under "date".
     */
    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(MainActivity.getCurrentActivity(), ViewNoteActivity.class);
        intent.putExtra("message", notes.get(position).name);
        intent.putExtra("Dbnumber", dbNumber);
        intent.putExtra("date", notes.get(position).subtitle);
        startActivityForResult(intent, 45);
    }

    @Override
    public void handleBackPress() {
        // Clears the handler before the fragment is replaced, so back presses stop reaching this
        // fragment.
        MainActivity.clearBackPressHandler();
        HomeFragment homeFragment = new HomeFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame,homeFragment);
        transaction.commit();
    }

    private class LoadNotesTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... voidArr) {
            // Runs on a worker thread and only swaps the static list reference; the views are
            // touched later, in onPostExecute on the main thread.
            notes = notesDb.getAllNotes();
            return null;
        }

        protected void onPostExecute(Void voidR) {
            // A fresh adapter is built on each load, so the click listener has to be attached
            // again every time.
            notesAdapter = new NotesAdapter(activity, notes, dbNumber);
            recyclerView.setAdapter(notesAdapter);
            notesAdapter.setOnItemClickListener(NotesFragment.this);
            super.onPostExecute(voidR);
        }
    }
}
