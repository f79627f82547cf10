/*
 * Builds and shows a dialog for browsing the filesystem and multi-selecting comic archives, then
 * hands the full paths and the current directory's name to a ChosenFilesListener. The current path
 * lives in the static m_dir, which all instances share and which persists between dialogs, so
 * showFileChooser() reopens the last directory visited. showFileChooser sets m_dir first, then
 * createDirectoryChooserDialog creates the title, list view, adapter and content view that the
 * other methods use. Navigation changes m_dir and then calls updateDirectory, which refills
 * m_files in place because that same list backs the adapter.
 */
package es.telbelia.solutions.comicreader.ui.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserBuilder {

    AlertDialog filesDialog;
    CheckBox m_selectAllCheckBox;

    final Context m_context;

    /**
     * Canonical external-storage path; it is the fallback start directory and the target of the
     * neutral button.
     */
    String m_sdcardDirectory = "";
    /**
     * The same list instance is handed to the adapter, so it is refilled in place and never
     * replaced.
     */
    private List<FileItem> m_files = null;
    ChosenFilesListener m_chosenFilesListener = null;
    private ArrayAdapter<FileItem> m_listAdapter = null;
    private View m_contentView = null;
    private ListView m_listView = null;

    /**
     * The filesystem root; isRootDirectory compares m_dir against it.
     */
    private static final String ROOT_DIRECTORY = "/";
    /**
     * Read once at construction, so later changes to the setting are not seen by this builder.
     */
    private final boolean ePubSupport;

    /**
     * Current directory path; it stays empty until the first showFileChooser call.
     */
    static String m_dir = "";

    private TextView m_titleView;

    public interface ChosenFilesListener {

        /**
         * Interface definition for a callback to be invoked when files are chosen.
         * 
         * @param filesSelected The selected files. File paths are listed with full path.
         * @param tag The name of the current directory, or null if it has none
         */
        void onChosenFiles(final List<String> filesSelected, String tag);
    }

    /**
     * Can throw IOException because the storage path is canonicalized.
     */
    public FileChooserBuilder(final Context context, ChosenFilesListener chosenFilesListener) throws IOException {
        m_context = context;
        m_sdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        m_chosenFilesListener = chosenFilesListener;
        m_sdcardDirectory = new File(m_sdcardDirectory).getCanonicalPath();
        ePubSupport = new SettingConfiguration(m_context).getEPubSupportEnabled();
    }

    public void showFileChooser() {
        // Reopens the last directory, or the storage root on the first use.
        if (m_dir.isEmpty()) {
            showFileChooser(m_sdcardDirectory);
        } else {
            showFileChooser(m_dir);
        }
    }

    public void showFileChooser(String initialDir) {
        File file = new File(initialDir);
        // A missing path or a plain file falls back to the storage root.
        if (!(file.exists() && file.isDirectory())) {
            // Invalid directory, use default external storage path instead of it.
            initialDir = m_sdcardDirectory;
        }
        // Canonicalizing resolves symlinks and "." or ".." segments, so the exact string compare
        // in isRootDirectory works; if canonicalizing fails, no dialog is shown.
        try {
            initialDir = new File(initialDir).getCanonicalPath();
        } catch (IOException e) {
            return;
        }
        // Must be set before getFiles, which reads m_dir through isRootDirectory to decide on
        // the ".." row.
        m_dir = initialDir;
        m_files = getFiles(initialDir);

        AlertDialog.Builder dialogBuilder = createDirectoryChooserDialog(initialDir, m_files,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Enter the chosen directory
                        FileItem fileItem = (FileItem) ((AlertDialog) dialog).getListView().getAdapter().getItem(item);
                        if (fileItem.getType() == FileTypeEnum.DIRECTORY) {
                            m_dir += File.separator + fileItem.getName();
                            updateDirectory();
                        }

                    }
                });

        // Must come after createDirectoryChooserDialog, which sets the m_contentView this method
        // reads.
        initSelectAllPanel();

        // OK reports the checked files only when a listener was given. The neutral button has a
        // blank label, and its icon and click handler are attached in the show listener below,
        // because the button view exists only once the dialog is shown.
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (m_chosenFilesListener != null) {
                    m_chosenFilesListener.onChosenFiles(getSelectedFiles(), getTagFromCurrentDirectory());
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).setNeutralButton(" ", null);

        filesDialog = dialogBuilder.create();

        // Only directory rows react here: ".." moves up, and any other directory name is appended
        // to m_dir, for example /storage/emulated/0 plus Comics gives /storage/emulated/0/Comics.
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int which, long id) {
                FileItem fileItem = (FileItem) parent.getItemAtPosition(which);
                if (fileItem.getType() == FileTypeEnum.DIRECTORY) {
                    if (fileItem.getName().equalsIgnoreCase(FileChooserAdapter.PARENT_DIRECTORY)) {
                        moveToParentDirectory();
                    } else {
                        m_dir += File.separator + fileItem.getName();
                        updateDirectory();
                    }
                }

            }

        });
        // Consumes a back key press only on ACTION_DOWN and only when not at "/", moving up one
        // level; at the root it returns false and the default dialog handling applies.
        filesDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!isRootDirectory()) {
                        moveToParentDirectory();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        filesDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = filesDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Jumps straight back to the storage root from any depth.
                        m_dir = m_sdcardDirectory;
                        updateDirectory();
                    }
                });

                Drawable drawable = m_context.getResources().getDrawable(R.drawable.ic_arrow_back_24);
                // Centres the icon in the button and then shifts it 10 px left; for a 200 px
                // button and a 48 px icon, round(152 / 2.0) - 10 gives 66, so the bounds span 66
                // to 114.
                int offset = (int) Math.round((b.getWidth() - drawable.getIntrinsicWidth()) / 2.0) - 10;
                drawable.setBounds(offset, 0, offset + drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                b.setCompoundDrawables(drawable, null, null, null);
            }
        });
        filesDialog.show();
    }

    /**
     * Tapping anywhere in the select-all area toggles the checkbox, and the checkbox's change
     * listener then checks or unchecks every row.
     */
    private void initSelectAllPanel() {
        m_selectAllCheckBox = (CheckBox) m_contentView.findViewById(R.id.selectAllCB);
        m_selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doSelectAll(isChecked);
            }
        });

        m_contentView.findViewById(R.id.selectAllArea).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                m_selectAllCheckBox.toggle();
            }
        });
    }

    /**
     * Select items of the list.
     * 
     * @param checked true to select all, false to unselect.
     */
    protected void doSelectAll(boolean checked) {
        // Marks every row, including directories and "..", so getSelectedFiles must filter by
        // type.
        ListView listView = m_listView;
        for (int index = 0; index < m_listAdapter.getCount(); index++) {
            listView.setItemChecked(index, checked);
        }
    }

    /**
     * Returns the last path component, so "/sdcard/Comics" gives "Comics"; for "/" the name is
     * empty and null is returned instead.
     */
    final String getTagFromCurrentDirectory() {
        final File file = new File(m_dir);
        String retval = file.getName();
        if (retval.isEmpty()) {
            retval = null;
        }
        return retval;
    }

    protected List<String> getSelectedFiles() {
        List<String> retval = new ArrayList<String>();
        SparseBooleanArray checkedItemPositions = m_listView.getCheckedItemPositions();
        // A position missing from the SparseBooleanArray reads as false, so only positions that
        // are actually checked pass.
        for (int index = 0; index < m_listView.getCount(); index++) {
            if (checkedItemPositions.get(index)) {
                FileItem fileItem = (FileItem) m_listView.getItemAtPosition(index);
                if (fileItem.getType() == FileTypeEnum.FILE) {
                    retval.add(m_dir + File.separator + fileItem.getName());
                }
            }
        }
        return retval;
    }

    /**
     * Reads m_dir rather than directoryName to decide on the ".." row, so m_dir must already hold
     * the target path.
     */
    private List<FileItem> getFiles(String directoryName) {
        List<FileItem> retval = new ArrayList<FileItem>();

        try {
            File dir = new File(directoryName);
            if (!dir.exists() || !dir.isDirectory()) {
                // A missing path or a plain file yields an empty list, with no ".." row.
                return retval;
            }
            // if directory is not the root directory add ".." for going up one directory
            if (!isRootDirectory()) {
                retval.add(FileItem.createDirectory(FileChooserAdapter.PARENT_DIRECTORY));
            }

            // If listFiles returns null, for example when the directory is unreadable, the
            // resulting exception is caught by the catch below and the rows collected so far, at
            // most "..", are returned.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    retval.add(FileItem.createDirectory(file.getName()));
                } else if (isSupported(file)) {
                    retval.add(FileItem.createFile(file.getName()));
                }
            }
        } catch (Exception e) {
            // Do nothing, return the list collected so far.
        }

        // Directories come before files because DIRECTORY has the higher ordinal, so rhs minus lhs
        // is negative when lhs is a directory. Within a type, names sort case-insensitively; '.'
        // ranks below digits and letters, so ".." usually leads.
        Collections.sort(retval, new Comparator<FileItem>() {

            @Override
            public int compare(FileItem lhs, FileItem rhs) {
                int result;
                if (lhs.getType() == rhs.getType()) {
                    result = lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                } else {
                    result = rhs.getType().ordinal() - lhs.getType().ordinal();
                }
                return result;
            }
        });

        return retval;
    }

    /**
     * Check if a file is supported as a comic
     * 
     * @param file The file to Check
     * @return true if the extension is supported
     */
    private boolean isSupported(File file) {
        // The suffix match is case-sensitive, so a name such as "A.CBZ" is not listed; ".epub"
        // files appear only when that setting was enabled.
        return file.getName().endsWith(".rar") || file.getName().endsWith(".zip") || file.getName().endsWith(".cbr")
                || file.getName().endsWith(".cbz") || (file.getName().endsWith(".epub") && ePubSupport);
    }

    /**
     * Sets m_titleView, m_listAdapter, m_contentView and m_listView, which later navigation and
     * selection code depend on. The dialog is not cancelable, so only its buttons close it.
     */
    private AlertDialog.Builder createDirectoryChooserDialog(String title, List<FileItem> files,
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(m_context);

        LinearLayout titleLayout = new LinearLayout(m_context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);

        m_titleView = new TextView(m_context);
        m_titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        m_titleView.setTextAppearance(m_context, android.R.style.TextAppearance_Large);
        m_titleView.setTextColor(m_context.getResources().getColor(android.R.color.black));
        m_titleView.setBackgroundColor(m_context.getResources().getColor(android.R.color.holo_blue_dark));
        m_titleView.setGravity(Gravity.CENTER);
        m_titleView.setText(title);

        titleLayout.addView(m_titleView);

        dialogBuilder.setCustomTitle(titleLayout);

        m_listAdapter = createListAdapter(files);

        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_contentView = inflater.inflate(R.layout.fc_selectfiles_dialog, null);
        m_listView = (ListView) m_contentView.findViewById(R.id.files_list);
        m_listView.setAdapter(m_listAdapter);

        dialogBuilder.setView(m_contentView);
        dialogBuilder.setCancelable(false);
        return dialogBuilder;
    }

    /**
     * Check states are kept by position, so they are cleared before notifying; otherwise a checked
     * row would stay checked on whatever new item lands at that position. Unchecking the
     * select-all box also calls doSelectAll(false) through its listener if it was checked.
     */
    final void updateDirectory() {
        m_files.clear();
        m_files.addAll(getFiles(m_dir));
        m_titleView.setText(m_dir);
        int count = m_listView.getCount();
        for (int i = 0; i < count; i++) {
            m_listView.setItemChecked(i, false);
        }
        m_listAdapter.notifyDataSetChanged();
        m_selectAllCheckBox.setChecked(false);
    }

    private ArrayAdapter<FileItem> createListAdapter(List<FileItem> files) {
        return new FileChooserAdapter(m_context, android.R.layout.select_dialog_multichoice, android.R.id.text1, files);
    }

    /**
     * An exact string match, which relies on m_dir being canonical; "/" is the only path with no
     * parent.
     */
    final boolean isRootDirectory() {
        return m_dir.equals(ROOT_DIRECTORY);
    }

    /**
     * getParent of "/" would be null, so callers move up only when not at the root: the back key
     * checks isRootDirectory first, and the ".." row is never added at the root. For example,
     * "/sdcard/Comics" becomes "/sdcard".
     */
    final void moveToParentDirectory() {
        m_dir = new File(m_dir).getParent();
        updateDirectory();
    }
}
