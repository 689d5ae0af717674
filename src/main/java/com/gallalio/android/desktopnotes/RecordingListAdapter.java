/*
 * An adapter that shows one row per recording file with its name, a play button and a delete
 * button. Play opens RecPlayer on the file with NoteId 0. Delete is disabled when RecActivity
 * reports the note id taken from the file name as in use. Otherwise it asks for confirmation,
 * deletes the file from storage and, only if that worked, removes the row.
 */
package com.gallalio.android.desktopnotes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class RecordingListAdapter extends ArrayAdapter<File> {
    /**
     * This is the same list handed to the superclass, so the adapter's remove() also shrinks it
     * and lowers getCount.
     */
    private List<File> files;

    public RecordingListAdapter(Context context, List<File> files) {
        super(context, R.layout.rec_list_item, files);
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so listeners and the delete button's state are set again on every
        // call, not only when a row is inflated.
        if (convertView == null) {
            final LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.rec_list_item, parent, false);
        }
        final File file = files.get(position);
        final TextView nameView = convertView.findViewById(R.id.file_name);
        final ImageButton playButton = convertView.findViewById(R.id.play);
        final ImageButton deleteButton = convertView.findViewById(R.id.delete);
        String fileName = file.getName();
        nameView.setText(fileName);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent viewIntent = new Intent(getContext(), RecPlayer.class);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.putExtra("NoteId", 0);
                viewIntent.setDataAndType(Uri.fromFile(file), "audio");
                getContext().startActivity(viewIntent);
            }
        });
        deleteButton.setOnClickListener(new DeleteClickListener(file));

        // The note id is the file name without VoiceNote_ and .amr, so VoiceNote_42.amr gives 42.
        final String noteId = fileName.replace("VoiceNote_", "").replace(".amr", "");
        if(RecActivity.isNoteInUse(getContext(), noteId)) {
            deleteButton.setEnabled(false);
            deleteButton.setImageResource(R.drawable.delete_disabled);
        } else {
            deleteButton.setEnabled(true);
            deleteButton.setImageResource(R.drawable.delete);
        }

        return convertView;
    }

    class DeleteClickListener implements View.OnClickListener {
        final File file;

        DeleteClickListener(File file) {
            this.file = file;
        }

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getContext())
                    .setTitle(file.getName())
                    .setMessage(R.string.deletionPrompt)
                    .setPositiveButton(R.string.delete, new ConfirmDeleteListener())
                    .setNegativeButton(android.R.string.no, null)
                    .create()
                    .show();

        }

        class ConfirmDeleteListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the delete fails, the row stays in the list.
                if(file.delete()) {
                    remove(file);
                }
            }
        }
    }
}
