/*
 * Main screen of a quotation editor. It loads the groups of line items and the quote settings
 * through StorageUtils, shows them with a QuotationAdapter in a RecyclerView, and writes every
 * piece of state back with saveAll after each change the adapter reports. Toolbar buttons export
 * the groups to a Word or PNG file, import groups from a picked .docx by scanning its table
 * markup, clear the data, and open dialogs for directories, price rules and size formulas. A
 * RelayClient built from a saved or newly entered account and URL reports a peer's online state
 * and passes file lists and file data, which are saved into the export directories. A debounced
 * check on the main thread keeps a blank row at the end of each group and a blank group at the end
 * of the list.
 */
package com.bribetec.quotation;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribetec.quotation.adapter.QuotationAdapter;
import com.bribetec.quotation.export.ImageExporter;
import com.bribetec.quotation.export.WordExporter;
import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.model.ProjectItem;
import com.bribetec.quotation.network.RelayCallback;
import com.bribetec.quotation.network.RelayClient;
import com.bribetec.quotation.ui.IndicatorView;
import com.bribetec.quotation.ui.LoginDialog;
import com.bribetec.quotation.ui.PriceSettingsDialog;
import com.bribetec.quotation.ui.SettingsDialog;
import com.bribetec.quotation.ui.SizeFormulaDialog;
import com.bribetec.quotation.ui.ViewFilesDialog;
import com.bribetec.quotation.util.PriceUtils;
import com.bribetec.quotation.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the debounced trailing-row check runs on the UI thread, the
     * same thread as the adapter and the click handlers that change groups.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private IndicatorView indicator;
    private Button loginBtn, floorBtn;
    private RecyclerView recyclerView;
    private QuotationAdapter adapter;
    /**
     * This list is handed to the adapter and kept as the same instance: clearing, importing and
     * deleting change it in place rather than replacing it.
     */
    private List<Group> groups;
    /**
     * floor and autoPrice are pushed to the adapter and persisted; floor is also passed to both
     * exporters.
     */
    private boolean floor, autoPrice;
    /**
     * The six info values arrive from the adapter through onInfoChanged and go unchanged to both
     * exporters.
     */
    private String pVal, h1Val, h2Val, dVal, a1Val, a2Val;
    /**
     * An empty string here means "use the default public directory", which getWordExportDir and
     * getImageExportDir resolve at use time.
     */
    private String wordExportDir, imageExportDir;
    private List<String> recentFiles;
    private List<PriceUtils.PriceRule> priceRules;
    private List<Map<String, Object>> sizeFormulas;
    private RelayClient relay;
    /**
     * The one pending trailing-row check, kept so that a newer call can cancel it before posting
     * another.
     */
    private Runnable trailingCheckRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Loading must come first, because the toolbar labels read floor and autoPrice and the
        // adapter is built from groups and the settings.
        loadData();
        initToolbar();
        initRecyclerView();
        // Connects automatically only when an account was saved by an earlier login.
        initRelayIfNeeded();
    }

    private void loadData() {
        groups = StorageUtils.loadGroups(this);
        floor = StorageUtils.getFloorE(this);
        autoPrice = StorageUtils.getAutoPrice(this);
        pVal = StorageUtils.loadPVal(this);
        h1Val = StorageUtils.loadH1Val(this);
        h2Val = StorageUtils.loadH2Val(this);
        dVal = StorageUtils.loadDVal(this);
        a1Val = StorageUtils.loadA1Val(this);
        a2Val = StorageUtils.loadA2Val(this);
        wordExportDir = StorageUtils.loadWordDir(this);
        imageExportDir = StorageUtils.loadImageDir(this);
        recentFiles = StorageUtils.loadRecentFiles(this);
        priceRules = StorageUtils.loadPriceRules(this);
        sizeFormulas = StorageUtils.loadSizeFormulas(this);
    }

    /**
     * Writes all persisted state at once; every edit path calls it, so storage always matches the
     * fields after a change.
     */
    private void saveAll() {
        StorageUtils.saveGroups(this, groups);
        StorageUtils.setFloorE(this, floor);
        StorageUtils.setAutoPrice(this, autoPrice);
        StorageUtils.savePVal(this, pVal);
        StorageUtils.saveH1Val(this, h1Val);
        StorageUtils.saveH2Val(this, h2Val);
        StorageUtils.saveDVal(this, dVal);
        StorageUtils.saveA1Val(this, a1Val);
        StorageUtils.saveA2Val(this, a2Val);
        StorageUtils.saveWordDir(this, wordExportDir);
        StorageUtils.saveImageDir(this, imageExportDir);
        StorageUtils.saveRecentFiles(this, recentFiles);
        StorageUtils.savePriceRules(this, priceRules);
        StorageUtils.saveSizeFormulas(this, sizeFormulas);
    }

    private void initToolbar() {
        indicator = findViewById(R.id.indicator);
        loginBtn = findViewById(R.id.btn_login);
        loginBtn.setOnClickListener(v -> showLoginDialog());

        findViewById(R.id.btn_import).setOnClickListener(v -> doImport());
        findViewById(R.id.btn_view).setOnClickListener(v -> doView());
        findViewById(R.id.btn_export_image).setOnClickListener(v -> doExportImage());
        findViewById(R.id.btn_export_word).setOnClickListener(v -> doExportWord());
        findViewById(R.id.btn_clear).setOnClickListener(v -> doClear());

        findViewById(R.id.btn_settings).setOnClickListener(v -> showSettings());
        findViewById(R.id.btn_price_settings).setOnClickListener(v -> openPriceSettings());
        findViewById(R.id.btn_size_formula).setOnClickListener(v -> openSizeFormulaDialog());
        findViewById(R.id.btn_feedback).setOnClickListener(v -> openFeedback());

        findViewById(R.id.btn_auto_price).setOnClickListener(v -> toggleAutoPrice());
        floorBtn = findViewById(R.id.btn_floor);
        floorBtn.setOnClickListener(v -> toggleFloor());
        // Labels are set once here from the loaded flags; the toggles refresh them afterwards.
        updateFloorBtnText();
        updateAutoPriceBtnText();
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new QuotationAdapter(groups, new QuotationAdapter.Callback() {
            @Override
            public void onDataChanged() {
                // Each edit schedules the trailing-row check, so typing into the last row soon
                // adds a new blank row after it.
                ensureTrailingRows();
                saveAll();
            }

            @Override
            public void onInfoChanged(String p, String h1, String h2, String d, String a1, String a2) {
                pVal = p;
                h1Val = h1;
                h2Val = h2;
                dVal = d;
                a1Val = a1;
                a2Val = a2;
                saveAll();
            }

            @Override
            public void onDeleteGroup(int groupIndex) {
                // The last remaining group cannot be deleted; the user only gets a short notice.
                if (groups.size() <= 1) {
                    Toast.makeText(MainActivity.this, "至少保留一个分组。", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("确认")
                        .setMessage("确定删除该分组？")
                        .setPositiveButton("确定", (d, w) -> {
                            // After a removal the later groups shift down, and renumber makes seq
                            // match the new positions again: deleting group 2 of 3 turns the old
                            // seq 3 into seq 2.
                            groups.remove(groupIndex);
                            renumber();
                            adapter.notifyDataSetChanged();
                            saveAll();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void onDeleteProject(int groupIndex, int projectIndex) {
                Group g = groups.get(groupIndex);
                g.projects.remove(projectIndex);
                adapter.notifyDataSetChanged();
                saveAll();
            }

            @Override
            public void onAddProject(int groupIndex) {
                groups.get(groupIndex).projects.add(new ProjectItem());
                adapter.notifyDataSetChanged();
                saveAll();
            }

            @Override
            public void onInsertProject(int groupIndex, int projectIndex) {
                // The new blank item goes directly after the tapped row, so projectIndex 0 places
                // it at position 1.
                groups.get(groupIndex).projects.add(projectIndex + 1, new ProjectItem());
                adapter.notifyDataSetChanged();
                saveAll();
            }

            @Override
            public void onAddGroup() {
                // The seq given here is provisional; renumber sets every group's seq from its
                // position right after.
                Group ng = new Group(groups.size() + 1);
                ng.projects.add(new ProjectItem());
                groups.add(ng);
                renumber();
                adapter.notifyDataSetChanged();
                saveAll();
            }
        });
        // The adapter gets the current settings before it is attached, so the first layout already
        // uses them.
        adapter.setFloor(floor);
        adapter.setAutoPrice(autoPrice);
        adapter.setPriceRules(priceRules);
        adapter.setInfoFields(pVal, h1Val, h2Val, dVal, a1Val, a2Val);
        adapter.setSizeFormulas(sizeFormulas);
        recyclerView.setAdapter(adapter);

        // Run once at start so loaded or freshly created data gets its trailing blank row and
        // blank group.
        ensureTrailingRows();
    }

    private void refreshTable() {
        // The adapter shows groups itself, so later adds or removes on groups reach the table.
        adapter.setGroups(groups);
        adapter.setFloor(floor);
        adapter.setAutoPrice(autoPrice);
        adapter.setPriceRules(priceRules);
        adapter.setInfoFields(pVal, h1Val, h2Val, dVal, a1Val, a2Val);
        adapter.setSizeFormulas(sizeFormulas);
    }

    /**
     * seq is one-based and follows list order: the first group gets 1, the second 2, and so on.
     */
    private void renumber() {
        for (int i = 0; i < groups.size(); i++) groups.get(i).seq = i + 1;
    }

    private void toggleAutoPrice() {
        autoPrice = !autoPrice;
        // The flag is stored at once; saveAll later writes it again along with everything else.
        StorageUtils.setAutoPrice(this, autoPrice);
        updateAutoPriceBtnText();
        adapter.setAutoPrice(autoPrice);
        saveAll();
        Toast.makeText(this, autoPrice ? "自动单价已开启：输入项目名自动填充单价" : "自动单价已关闭", Toast.LENGTH_SHORT).show();
    }

    private void updateAutoPriceBtnText() {
        // The button is looked up each time instead of being kept in a field like floorBtn.
        Button autoPriceBtn = findViewById(R.id.btn_auto_price);
        if (autoPriceBtn != null) {
            autoPriceBtn.setText(autoPrice ? "自动单价:开" : "自动单价:关");
        }
    }

    private void toggleFloor() {
        floor = !floor;
        // Storage, button label and adapter are all updated together so the three never disagree.
        StorageUtils.setFloorE(this, floor);
        updateFloorBtnText();
        adapter.setFloor(floor);
        saveAll();
    }

    private void updateFloorBtnText() {
        if (floorBtn != null) {
            floorBtn.setText(floor ? "小计取整:开" : "小计取整");
        }
    }

    // Debounced: keeps one blank row at the end of every group and one blank group at the end.
    private void ensureTrailingRows() {
        if (trailingCheckRunnable != null) {
            handler.removeCallbacks(trailingCheckRunnable);
        }
        // Cancelling the pending runnable above means a burst of edits less than 400 ms apart
        // leads to just one check, 400 ms after the last edit.
        trailingCheckRunnable = () -> {
            boolean changed = false;
            // An empty list first gets group 1 with one blank item, so the steps below always have
            // a last group to look at.
            if (groups.isEmpty()) {
                Group g0 = new Group(1);
                g0.projects.add(new ProjectItem());
                groups.add(g0);
                changed = true;
            }
            for (Group g : groups) {
                if (g.projects.isEmpty()) {
                    g.projects.add(new ProjectItem());
                    changed = true;
                } else {
                    ProjectItem last = g.projects.get(g.projects.size() - 1);
                    // A group whose last row has any text gets a new blank row; a group that
                    // already ends in a blank row is left unchanged.
                    if (!isBlank(last)) {
                        g.projects.add(new ProjectItem());
                        changed = true;
                    }
                }
            }
            if (!groups.isEmpty()) {
                Group last = groups.get(groups.size() - 1);
                // Example: if the last group has a name or a filled row, group N+1 is appended
                // with one blank row, so the list always ends in an empty group.
                if (groupHasContent(last)) {
                    Group ng = new Group(groups.size() + 1);
                    ng.projects.add(new ProjectItem());
                    groups.add(ng);
                    changed = true;
                }
            }
            // The list is redrawn and saved only when something was added, so a check that finds
            // nothing to add costs no write.
            if (changed) {
                renumber();
                adapter.notifyDataSetChanged();
                saveAll();
            }
        };
        handler.postDelayed(trailingCheckRunnable, 400);
    }

    /**
     * A row counts as blank only when all five text fields are null or whitespace; any one filled
     * field makes it content.
     */
    private boolean isBlank(ProjectItem p) {
        return (p.project == null || p.project.trim().isEmpty()) &&
               (p.size == null || p.size.trim().isEmpty()) &&
               (p.num == null || p.num.trim().isEmpty()) &&
               (p.price == null || p.price.trim().isEmpty()) &&
               (p.manualE == null || p.manualE.trim().isEmpty());
    }

    /**
     * A group has content if its name is non-blank or any of its rows is not blank; a named group
     * with only blank rows still counts.
     */
    private boolean groupHasContent(Group g) {
        if (g.name != null && !g.name.trim().isEmpty()) return true;
        for (ProjectItem p : g.projects) {
            if (!isBlank(p)) return true;
        }
        return false;
    }

    private void doExportImage() {
        try {
            String dir = getImageExportDir();
            // The first group's name is passed to the exporter, or an empty string when there are
            // no groups.
            String name = groups.size() > 0 ? groups.get(0).name : "";
            // Any failure inside the exporter, such as an unwritable directory, is caught below
            // and shown as a short toast.
            String path = ImageExporter.export(groups, floor, pVal, h1Val, h2Val, dVal, a1Val, a2Val, dir, name);
            // The returned path is added to the recent list that the file viewer dialog shows.
            StorageUtils.addRecent(this, path, recentFiles);
            saveAll();
            Toast.makeText(this, "已导出到: " + path, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void doExportWord() {
        try {
            String dir = getWordExportDir();
            String name = groups.size() > 0 ? groups.get(0).name : "";
            // Mirrors the image export, with the Word directory and exporter.
            String path = WordExporter.export(groups, floor, pVal, h1Val, h2Val, dVal, a1Val, a2Val, dir, name);
            StorageUtils.addRecent(this, path, recentFiles);
            saveAll();
            Toast.makeText(this, "已导出到: " + path, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void doImport() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the picker to .docx documents; the choice comes back through onActivityResult
        // under REQ_IMPORT.
        intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        startActivityForResult(intent, REQ_IMPORT);
    }

    private void doClear() {
        new AlertDialog.Builder(this)
                .setTitle("确认")
                .setMessage("确定清空所有数据？")
                .setPositiveButton("确定", (d, w) -> {
                    // The list is emptied in place and given one fresh blank group, so the adapter
                    // keeps the same list and the table is never empty.
                    groups.clear();
                    Group g = new Group(1);
                    g.projects.add(new ProjectItem());
                    groups.add(g);
                    pVal = "";
                    h1Val = "";
                    h2Val = "";
                    dVal = "";
                    a1Val = "";
                    a2Val = "";
                    refreshTable();
                    saveAll();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void doView() {
        // The peer's online state is read once, when the dialog opens.
        boolean peerOnline = relay != null && relay.isPeerOnline();
        ViewFilesDialog.show(this, recentFiles, peerOnline, new ViewFilesDialog.OnFileActionListener() {
            @Override
            public void onOpenFile(String path) {
                try {
                    File f = new File(path);
                    // A content URI from the app's FileProvider, which the viewer is granted to read; a file
                    // URI throws on Android 7 and later once the app targets SDK 24 or above.
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", f);
                    // Files ending in .docx open as Word documents; every other path is opened as
                    // a PNG image.
                    String mime = path.endsWith(".docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : "image/png";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mime);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "无法打开文件", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRequestPeerFiles() {
                if (relay != null) relay.requestFileList();
            }

            @Override
            public void onDownloadPeerFile(String fileName) {
                if (relay != null) relay.downloadFile(fileName);
            }
        });
    }

    private void showSettings() {
        // The new directories are saved one by one here, without a full saveAll.
        SettingsDialog.show(this, wordExportDir, imageExportDir, (wd, id) -> {
            wordExportDir = wd;
            imageExportDir = id;
            StorageUtils.saveWordDir(this, wd);
            StorageUtils.saveImageDir(this, id);
            Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show();
        });
    }

    private void openPriceSettings() {
        // The saved rules replace the field and are then handed to the adapter, so automatic
        // prices use the new rules from the next lookup on.
        PriceSettingsDialog.show(this, priceRules, saved -> {
            priceRules = saved;
            saveAll();
            adapter.setPriceRules(priceRules);
            Toast.makeText(this, "单价规则已保存", Toast.LENGTH_SHORT).show();
        });
    }

    private void openSizeFormulaDialog() {
        // Same pattern as the price rules: replace, persist, then pass to the adapter.
        SizeFormulaDialog.show(this, sizeFormulas, saved -> {
            sizeFormulas = saved;
            saveAll();
            adapter.setSizeFormulas(sizeFormulas);
            Toast.makeText(this, "尺寸公式已保存", Toast.LENGTH_SHORT).show();
        });
    }

    private void openFeedback() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://quotation.example/feedback.php"));
        startActivity(intent);
    }

    private void showLoginDialog() {
        String defAccount = StorageUtils.loadRelayAccount(this);
        String defUrl = StorageUtils.loadRelayUrl(this);
        // Account and URL are stored before connecting, so initRelayIfNeeded reconnects with them
        // on the next start.
        LoginDialog.show(this, defAccount, defUrl, (account, url) -> {
            StorageUtils.saveRelayAccount(this, account);
            StorageUtils.saveRelayUrl(this, url);
            connectRelay(account, url);
        });
    }

    private void initRelayIfNeeded() {
        String account = StorageUtils.loadRelayAccount(this);
        String url = StorageUtils.loadRelayUrl(this);
        if (!account.isEmpty()) {
            connectRelay(account, url);
        }
    }

    private void connectRelay(String account, String url) {
        // Any earlier client is closed first, so only one connection is ever held in relay.
        if (relay != null) relay.close();
        relay = new RelayClient(account, url, new RelayCallback() {
            @Override
            public void onPeerStatusChanged(boolean online) {
                // The peer state drives the indicator and a toast on every change.
                indicator.setOnline(online);
                Toast.makeText(MainActivity.this, online ? "电脑已在线" : "电脑已离线", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFileReceived(String fileName, String fileData, String fileType) {
                // Only the last path part of the sender's name is kept, so a name like
                // "../../a.docx" is saved as "a.docx" inside targetDir.
                String name = baseFileName(fileName);
                if (name == null) {
                    Toast.makeText(MainActivity.this, "无效的文件名", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A "docx" type goes to the Word directory; any other type goes to the image
                // directory.
                String targetDir = "docx".equals(fileType) ? getWordExportDir() : getImageExportDir();
                ViewFilesDialog.saveReceivedFile(MainActivity.this, name, fileData, fileType,
                        targetDir, () -> {
                            // Runs once the file is saved; the same targetDir and name are rebuilt
                            // here so the recent list gets its full path.
                            File f = new File(targetDir, name);
                            StorageUtils.addRecent(MainActivity.this, f.getAbsolutePath(), recentFiles);
                        });
            }

            @Override
            public void onFileListReceived(String[] fileNames, String[] filePaths) {
                // In the peer list only download does something; opening and refreshing are left
                // empty.
                ViewFilesDialog.showPeerFileList(MainActivity.this, fileNames, filePaths, new ViewFilesDialog.OnFileActionListener() {
                    @Override
                    public void onOpenFile(String path) {
                    }

                    @Override
                    public void onRequestPeerFiles() {
                    }

                    @Override
                    public void onDownloadPeerFile(String fileName) {
                        if (relay != null) relay.downloadFile(fileName);
                    }
                });
            }

            @Override
            public void onFileDataReceived(String fileName, String fileData, String fileType) {
                // Same handling as onFileReceived: clean the name, pick the directory by type,
                // save, then record it as recent.
                String name = baseFileName(fileName);
                if (name == null) {
                    Toast.makeText(MainActivity.this, "无效的文件名", Toast.LENGTH_SHORT).show();
                    return;
                }
                String targetDir = "docx".equals(fileType) ? getWordExportDir() : getImageExportDir();
                ViewFilesDialog.saveReceivedFile(MainActivity.this, name, fileData, fileType,
                        targetDir, () -> {
                            File f = new File(targetDir, name);
                            StorageUtils.addRecent(MainActivity.this, f.getAbsolutePath(), recentFiles);
                        });
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStatusChanged(boolean connected) {
                loginBtn.setText(connected ? "已连接" : "登录");
                // Losing the relay connection also marks the peer offline, since its state can no
                // longer be known.
                if (!connected) indicator.setOnline(false);
            }
        });
        relay.connect();
    }

    /**
     * Returns the last path part of fileName, or null for null, empty, "." or ".." results, which
     * cannot name a file in the target directory.
     */
    private static String baseFileName(String fileName) {
        if (fileName == null) return null;
        String name = new File(fileName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) return null;
        return name;
    }

    private String getWordExportDir() {
        // With no directory set, Word files go to a named subfolder of the public Documents
        // directory.
        if (wordExportDir.isEmpty()) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "报价单").getAbsolutePath();
        }
        return wordExportDir;
    }

    private String getImageExportDir() {
        if (imageExportDir.isEmpty()) {
            // With no directory set, images go straight to the public Pictures directory.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        return imageExportDir;
    }

    private static final int REQ_IMPORT = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without data are ignored.
        if (requestCode == REQ_IMPORT && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                doImportDocx(uri);
            }
        }
    }

    private void doImportDocx(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            // A null stream from the resolver ends the import quietly, with no message.
            if (is == null) return;

            // Copy the picked document into the cache so it can be read as a zip file.
            File tmpFile = new File(getCacheDir(), "import_temp.docx");
            // The copy is made in 8 KB chunks and overwrites any earlier temp file of the same
            // name.
            FileOutputStream fos = new FileOutputStream(tmpFile);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                fos.write(buf, 0, n);
            }
            fos.close();
            is.close();

            List<Group> imported = parseDocx(tmpFile);
            // When nothing usable is found the current groups stay untouched; the import never
            // clears data before it has a result.
            if (imported.isEmpty()) {
                Toast.makeText(this, "导入失败：未找到有效数据", Toast.LENGTH_SHORT).show();
                return;
            }

            // The imported groups replace the old ones inside the same list, so the adapter and
            // the trailing-row check see the new data.
            groups.clear();
            groups.addAll(imported);
            refreshTable();
            saveAll();
            Toast.makeText(this, "导入成功，共 " + groups.size() + " 个分组", Toast.LENGTH_SHORT).show();

            // The temp copy is deleted only after a successful import.
            tmpFile.delete();
        } catch (Exception e) {
            Toast.makeText(this, "导入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private List<Group> parseDocx(File docxFile) throws Exception {
        List<Group> result = new ArrayList<>();
        String docXml = null;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(docxFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Only the main body part of the package is read; the loop stops at the first
                // match, and a package without it gives an empty result.
                if (entry.getName().equals("word/document.xml")) {
                    StringBuilder sb = new StringBuilder();
                    // The reader stays open on the zip stream, and readLine drops line breaks, so
                    // docXml is the whole part on one line.
                    BufferedReader br = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    docXml = sb.toString();
                    break;
                }
            }
        }
        // No body part means no groups, which doImportDocx reports as "no valid data".
        if (docXml == null) return result;

        Group currentGroup = null;
        boolean headerParsed = false;
        String[] cols = new String[8];

        // Table rows are split on raw markup; each row yields up to 8 cell texts.
        String[] rows = docXml.split("</w:tr>");
        for (String row : rows) {
            // The piece after the last row end, and any text before the first row, hold no row
            // start and are skipped.
            if (!row.contains("<w:tr")) continue;
            String[] tcs = row.split("</w:tc>");
            // Cells are reset for each row, so a row with fewer than 8 cells leaves the rest as
            // empty strings and never null.
            Arrays.fill(cols, "");
            for (int ci = 0; ci < tcs.length && ci < 8; ci++) {
                String tc = tcs[ci];
                // A cell that continues a vertical merge stays empty, so a merged group number or
                // name shows up only on its first row.
                if (tc.contains("w:vMerge w:val=\"continue\"")) continue;
                StringBuilder cellText = new StringBuilder();
                String[] tokens = tc.split("<w:t[^>]*>");
                for (int ti = 1; ti < tokens.length; ti++) {
                    int end = tokens[ti].indexOf("</w:t>");
                    // Each token after a run-text opening tag contributes the text up to the next
                    // closing tag; empty runs add nothing.
                    if (end > 0) cellText.append(tokens[ti].substring(0, end));
                }
                // The document escapes & < > " ' in its text; they are turned back here.
                cols[ci] = cellText.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&").trim();
            }

            // Only the first row whose first cell equals the header label is skipped; rows before
            // it are still read below.
            if (!headerParsed) {
                if (cols[0].equals("序号")) {
                    headerParsed = true;
                    continue;
                }
            }

            String c0 = cols[0], c1 = cols[1];
            String c2 = cols[2], c3 = cols[3], c4 = cols[4], c5 = cols[5];
            String c6 = cols[6], c7 = cols[7];

            // Rows whose last two cells hold the total label are summary lines, not items.
            if (c6.contains("总计") || c7.contains("总计")) continue;
            // Rows with the first six cells empty carry nothing to import.
            if (c0.isEmpty() && c1.isEmpty() && c2.isEmpty() && c3.isEmpty() && c4.isEmpty() && c5.isEmpty()) continue;
            // Rows with a non-numeric first cell and empty last two cells, like a header or title
            // line, are dropped here.
            if (!c6.isEmpty() || !c7.isEmpty() || c0.isEmpty() || c0.matches("\\d+")) {
                // A numeric first cell plus a filled eighth cell opens a group: for cells ("2",
                // "Kitchen", ..., "1200") group seq 2 named "Kitchen" starts, and that row's
                // columns 2 to 5 are not read as an item.
                if (!c0.isEmpty() && !c7.isEmpty() && c0.matches("\\d+")) {
                    Group g = new Group();
                    // A digit string too long for an int throws here, and doImportDocx then shows
                    // the import-failed toast.
                    g.seq = Integer.parseInt(c0);
                    g.name = c1;
                    result.add(g);
                    currentGroup = g;
                } else if (currentGroup != null) {
                    ProjectItem p = new ProjectItem();
                    p.project = c2;
                    p.size = c3;
                    p.num = c4;
                    p.price = c5;
                    currentGroup.projects.add(p);
                }
            }
        }

        List<Group> filtered = new ArrayList<>();
        for (Group g : result) {
            List<ProjectItem> valid = new ArrayList<>();
            for (ProjectItem p : g.projects) {
                // An item is kept when its name, quantity or price is filled; a row with only a
                // size does not count. The fields are never null since cells default to "".
                if (!p.project.isEmpty() || !p.num.isEmpty() || !p.price.isEmpty())
                    valid.add(p);
            }
            // Groups left with no kept items are dropped, so a file with only headers and totals
            // gives an empty list.
            if (!valid.isEmpty()) {
                g.projects = valid;
                filtered.add(g);
            }
        }
        return filtered;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The relay is closed before the final save, so no callback can arrive after the activity
        // is gone.
        if (relay != null) relay.close();
        saveAll();
    }
}
