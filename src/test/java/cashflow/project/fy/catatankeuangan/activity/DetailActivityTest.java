/*
 * Runs DetailActivity under Robolectric against a StandInServer started fresh on a free port for
 * each test, with ApiClient pointed at it through the api.url property. Each test seeds
 * transactions through the same ApiInterface, opens the screen by intent, and drives it through
 * clicks, touches, dialogs and menu items. It then checks views, toasts and the records the server
 * holds. Network replies arrive on other threads, so waitFor polls while advancing the main looper
 * until a condition holds or about two seconds of sleeping have passed.
 */
package cashflow.project.fy.catatankeuangan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StandInServer;
import cashflow.project.fy.catatankeuangan.R;
import cashflow.project.fy.catatankeuangan.model.TransactionGet;
import cashflow.project.fy.catatankeuangan.rest.ApiClient;
import cashflow.project.fy.catatankeuangan.rest.ApiInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private StandInServer server;
    private ApiInterface api;
    private DetailActivity activity;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which getPort reads back.
        server = new StandInServer(0);
        // ApiClient compares this with its cached client's base URL, so from here on getClient
        // builds a client for this test's port.
        System.setProperty("api.url", "http://localhost:" + server.getPort() + "/");
        api = ApiClient.getClient().create(ApiInterface.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Categories of the stand-in backend: 1 Gaji (Pemasukan), 3 Makan (Pengeluaran).
    private void post(String type, int categoryId, String amount, String desc, String date) throws IOException {
        // execute runs the call on the test thread. Checking the reply message makes a rejected
        // seed fail here rather than in a later assertion.
        assertEquals("success", api.postTransaction(1, 1, 1, categoryId, type, amount, desc, date).execute().body().message);
    }

    /**
     * The IOException is rethrown unchecked so stored can run inside the BooleanSupplier lambdas
     * given to waitFor, which cannot throw it.
     */
    private TransactionGet.Page stored() {
        try {
            return api.getTransaction(1, 1, 100).execute().body().data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void open(int savingAccountId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("id", savingAccountId).putExtra("account_id", 1).putExtra("name", "Tabungan");
        // setup takes the activity through create, start and resume. The wait covers the three
        // ways the first load can end: no data, a list, or no connection.
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        waitFor(() -> view(R.id.layNoData).getVisibility() == View.VISIBLE || rows().getAdapter() != null
                || view(R.id.noConn).getVisibility() == View.VISIBLE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs the main-looper tasks due within the next 100 ms of clock, then sleeps
        // 20 ms of real time for the HTTP threads. The final assertion fails the test when all 100
        // rounds pass without the condition holding.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private RecyclerView rows() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    private int rowCount() {
        // Returns -1 before any adapter is set, so a wait for a row count cannot pass on a screen
        // that has not loaded yet.
        return rows().getAdapter() == null ? -1 : rows().getAdapter().getItemCount();
    }

    private View row(int position) {
        // Idling lets pending layout run; findViewHolderForAdapterPosition gives null for a row
        // that is not laid out, and itemView then throws.
        shadowOf(Looper.getMainLooper()).idle();
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String shown(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The add/edit form that the screen has on its back stack, or null when none is open.
    private Fragment openForm() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private View form() {
        shadowOf(Looper.getMainLooper()).idle();
        // The form arrives through a fragment transaction, which commits only when the looper
        // runs.
        return openForm().getView();
    }

    private static void touch(View root, int id) {
        // Only a down event is sent, at point 0,0, with no up; idling afterwards lets a dialog
        // opened by the touch show.
        root.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(int position) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, position, position);
    }

    private static void pickType(View form, int type) throws InterruptedException {
        touch(form, R.id.edTipe);
        pick(type);
        // In these tests type 0 is Pemasukan and type 1 is Pengeluaran. The form's progress view
        // must be gone before a category is picked.
        waitFor(() -> form.findViewById(R.id.layProgress).getVisibility() == View.GONE);
    }

    private static void pickCategory(View form) {
        touch(form, R.id.edKategori);
        // Picks the first category listed: Gaji after Pemasukan, and Makan after Pengeluaran,
        // given the server's categories.
        pick(0);
    }

    private static void fill(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    // Opens the screen and its add form, fills in an income "Gaji" of the amount and taps save.
    private View saveNewIncome(String amount) throws InterruptedException {
        open(1);
        view(R.id.add).performClick();
        View form = form();
        pickType(form, 0);
        pickCategory(form);
        fill(form, R.id.edAmount, amount);
        fill(form, R.id.edKet, "Gaji");
        // Returns without waiting for the reply, so each caller chooses what to wait for.
        form.findViewById(R.id.bt_save).performClick();
        return form;
    }

    private static CharSequence error(View root, int id) {
        return ((EditText) root.findViewById(id)).getError();
    }

    @Test
    public void openShowsTitleAndTransactionsNewestFirst() throws Exception {
        // The later date is posted second, and newest first puts Makan siang at row 0; 25000 shows
        // as Rp 25.000.
        post("Pemasukan", 1, "150000", "Gaji Desember", "2026-12-01");
        post("Pengeluaran", 3, "25000", "Makan siang", "2026-12-05");
        open(1);

        assertEquals("Tabungan", shown(R.id.txtTitle));
        assertNotNull(((Toolbar) view(R.id.toolbar)).getNavigationIcon());
        assertEquals(2, rowCount());
        View newest = row(0);
        assertEquals("Makan", text(newest, R.id.txtCategory));
        assertEquals("Makan siang", text(newest, R.id.txtDesc));
        assertEquals("2026-12-05", text(newest, R.id.txtDate));
        assertEquals("Rp 25.000", text(newest, R.id.txtAmount));
        assertEquals("Rp 150.000", text(row(1), R.id.txtAmount));
        assertEquals(View.GONE, view(R.id.layNoData).getVisibility());
    }

    @Test
    public void emptyAccountShowsNoData() throws Exception {
        open(1);

        assertEquals(View.VISIBLE, view(R.id.layNoData).getVisibility());
        // With no records, the list container is hidden, not just left empty.
        assertEquals(View.GONE, view(R.id.swipeRefreshLayout).getVisibility());
    }

    @Test
    public void summaryShowsIncomeExpenseAndBalance() throws Exception {
        post("Pemasukan", 1, "15000000", "Gaji", "2026-12-01");
        post("Pengeluaran", 3, "2500", "Kopi", "2026-12-02");
        open(1);
        // The totals can arrive after the list, so they are awaited on their own. The balance is
        // 15,000,000 − 2,500 = 14,997,500, starting from a saldo of 0.
        waitFor(() -> shown(R.id.txtSaldo).length() > 0);

        assertEquals("Rp 15.000.000", shown(R.id.txtPemasukan));
        assertEquals("Rp 2.500", shown(R.id.txtPengeluaran));
        assertEquals("Rp 14.997.500", shown(R.id.txtSaldo));
    }

    @Test
    public void pullToRefreshReloadsListAndSummary() throws Exception {
        post("Pemasukan", 1, "1000", "Pertama", "2026-12-01");
        open(1);
        // The first summary must have come, or a late one could replace the refreshed one.
        waitFor(() -> "Rp 1.000".equals(shown(R.id.txtSaldo)));
        // Posted after opening, so only a reload can show this row.
        post("Pemasukan", 1, "2000", "Kedua", "2026-12-02");

        // SwipeRefreshLayout calls the listener at the end of a view animation, which Robolectric
        // does not draw, so the test calls the listener that the screen registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipeRefreshLayout))).onRefresh();
        // Kedua is newer, so it lands on row 0, and the balance becomes 1000 + 2000 = 3000.
        waitFor(() -> rowCount() == 2);

        assertEquals("Kedua", text(row(0), R.id.txtDesc));
        waitFor(() -> "Rp 3.000".equals(shown(R.id.txtSaldo)));
    }

    @Test
    public void unreachableBackendShowsNoConnAndTapRetries() throws Exception {
        // With the server stopped before opening, the first load cannot connect and the
        // no-connection view shows.
        server.stop();
        open(1);
        assertEquals(View.VISIBLE, view(R.id.noConn).getVisibility());
        assertEquals(View.GONE, view(R.id.swipeRefreshLayout).getVisibility());

        // The second server gets a new port; startServer also resets api.url and api, and @After
        // stops this server.
        startServer();
        post("Pemasukan", 1, "1000", "Pertama", "2026-12-01");
        view(R.id.noConn).performClick();
        waitFor(() -> rowCount() == 1);

        assertEquals(View.GONE, view(R.id.noConn).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.swipeRefreshLayout).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPages() throws Exception {
        for (int i = 0; i < 150; i++) {
            // Dates step one day per record with 28 days a month: i = 0 is 2026-01-01 and i = 149
            // is 2026-06-10. Ids rise with the dates, so newest first puts Belanja 0 last, at row
            // 149.
            post("Pengeluaran", 3, "1000", "Belanja " + i, String.format("2026-%02d-%02d", 1 + i / 28, 1 + i % 28));
        }
        open(1);
        // Only the first 100 records arrive on opening.
        assertEquals(100, rowCount());

        rows().scrollToPosition(99);
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching the last row asks for more; 101 is the 100 rows plus the spinner row.
        assertEquals(101, rowCount());

        // The remaining 50 records replace the spinner row.
        waitFor(() -> rowCount() == 150);
        rows().scrollToPosition(149);
        assertEquals("Belanja 0", text(row(149), R.id.txtDesc));
    }

    @Test
    public void addTransactionPostsItAndReloads() throws Exception {
        open(1);
        view(R.id.add).performClick();
        View form = form();
        assertEquals(activity.getString(R.string.tambah_data), text(form, R.id.txtTitle));
        // A new form defaults its date to today in yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(form, R.id.edTanggal));

        pickType(form, 1);
        pickCategory(form);
        touch(form, R.id.edTanggal);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 11 is December and the saved date is 2026-12-01.
        datePicker.updateDate(2026, 11, 1);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fill(form, R.id.edAmount, "25000");
        fill(form, R.id.edKet, "Makan siang");
        form.findViewById(R.id.bt_save).performClick();
        waitFor(() -> rowCount() == 1);

        assertEquals("Makan", text(row(0), R.id.txtCategory));
        assertEquals("2026-12-01", text(row(0), R.id.txtDate));
        assertEquals("Pengeluaran", stored().data.get(0).type);
        // A successful save closes the form.
        assertEquals(null, openForm());
        waitFor(() -> "Rp 25.000".equals(shown(R.id.txtPengeluaran)));
    }

    @Test
    public void addChecksEmptyFieldsInOrderAndSavesNothing() throws Exception {
        open(1);
        view(R.id.add).performClick();
        View form = form();
        String empty = activity.getString(R.string.tidak_boleh_kosong);
        View save = form.findViewById(R.id.bt_save);

        save.performClick();
        assertEquals(empty, error(form, R.id.edTipe));
        pickType(form, 0);
        save.performClick();
        assertEquals(empty, error(form, R.id.edKategori));
        pickCategory(form);
        save.performClick();
        assertEquals(empty, error(form, R.id.edAmount));
        // A new type empties the category picked for the old one.
        ((EditText) form.findViewById(R.id.edKategori)).setError(null);
        pickType(form, 1);
        save.performClick();
        assertEquals(empty, error(form, R.id.edKategori));
        pickCategory(form);
        fill(form, R.id.edAmount, "1000");
        save.performClick();
        assertEquals(empty, error(form, R.id.edKet));

        // The progress view never showed and the server holds no record, so no check let a save
        // through.
        assertEquals(View.GONE, form.findViewById(R.id.layProgressData).getVisibility());
        assertEquals("0", stored().total);
    }

    @Test
    public void closingTheFormWhileSavingKeepsTheScreen() throws Exception {
        View form = saveNewIncome("1000");
        // The form closes before the reply comes. The wait, sleep and idle then let the reply
        // reach the screen and its callbacks run, and these must not finish the activity.
        form.findViewById(R.id.bt_close).performClick();
        waitFor(() -> "1".equals(stored().total));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals(null, openForm());
    }

    @Test
    public void rejectedSaveShowsErrorAndKeepsTheForm() throws Exception {
        // seribu is not a number, so the server answers 400; the screen shows its error toast and
        // keeps the form.
        saveNewIncome("seribu");
        waitFor(() -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(openForm());
        assertEquals("0", stored().total);
    }

    @Test
    public void tapOnRowEditsTheTransaction() throws Exception {
        post("Pengeluaran", 3, "25000", "Makan siang", "2026-12-05");
        open(1);
        row(0).performClick();
        View form = form();
        assertEquals("Edit", text(form, R.id.txtTitle));
        assertEquals("Pengeluaran", text(form, R.id.edTipe));
        assertEquals("Makan", text(form, R.id.edKategori));
        assertEquals("2026-12-05", text(form, R.id.edTanggal));
        // The amount shows as stored, 25000, without grouping.
        assertEquals("25000", text(form, R.id.edAmount));
        assertEquals("Makan siang", text(form, R.id.edKet));

        fill(form, R.id.edAmount, "30000");
        form.findViewById(R.id.bt_save).performClick();
        waitFor(() -> rowCount() == 1 && "Rp 30.000".equals(text(row(0), R.id.txtAmount)));

        // There is still one record, so the save changed the existing one instead of adding
        // another.
        assertEquals("1", stored().total);
        assertEquals("30000", stored().data.get(0).amount);
    }

    @Test
    public void longPressDeletesTheTransaction() throws Exception {
        post("Pengeluaran", 3, "25000", "Makan siang", "2026-12-05");
        open(1);
        row(0).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.hapus_data), shadowOf(confirm).getMessage().toString());

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> view(R.id.layNoData).getVisibility() == View.VISIBLE);

        // The toast matches the server's reply message.
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals("0", stored().total);
    }

    @Test
    public void renameChangesTheTitle() throws Exception {
        open(1);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.edNameSaving);
        assertEquals("Tabungan", name.getText().toString());

        name.setText("");
        dialog.findViewById(R.id.btnSimpanSaving).performClick();
        // An empty name is refused on the screen, and the dialog stays open.
        assertEquals(activity.getString(R.string.tidak_boleh_kosong), name.getError());
        assertTrue(dialog.isShowing());

        name.setText("Tabungan Liburan");
        dialog.findViewById(R.id.btnSimpanSaving).performClick();
        waitFor(() -> "Tabungan Liburan".equals(shown(R.id.txtTitle)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheFormFirstAndTheNextAddStartsEmpty() throws Exception {
        post("Pengeluaran", 3, "25000", "Makan siang", "2026-12-05");
        open(1);
        row(0).performClick();
        assertEquals("25000", text(form(), R.id.edAmount));

        // The toolbar's home item closes an open form without finishing the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, openForm());
        assertFalse(activity.isFinishing());

        view(R.id.add).performClick();
        View form = form();
        // The new add form holds none of the edited record's values.
        assertEquals("", text(form, R.id.edAmount));
        assertEquals("", text(form, R.id.edKategori));
        form.findViewById(R.id.bt_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, openForm());

        // With no form open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
