/*
 * Shows the transactions and income, expense and balance totals of one saving account, chosen by
 * the "id", "account_id" and "name" Intent extras. The user can add, edit and delete transactions
 * and rename the account, and every change goes through Retrofit calls on ApiInterface. onCreate
 * runs setupView, which calls connect; connect schedules getTransaction and getSumTransaction, and
 * their responses fill the list (iterResult) and the totals (iterSummary). Tapping an item copies
 * its values into shared fields that setupDialog hands to DialogAddFragment. That fragment's
 * callback and a successful delete both call connect again and set RESULT_OK for the caller.
 */
package cashflow.project.fy.catatankeuangan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cashflow.project.fy.catatankeuangan.R;
import cashflow.project.fy.catatankeuangan.adapter.TransacttionAdapter;
import cashflow.project.fy.catatankeuangan.fragment.DialogAddFragment;
import cashflow.project.fy.catatankeuangan.model.SavingAccount;
import cashflow.project.fy.catatankeuangan.model.SummaryTransaction;
import cashflow.project.fy.catatankeuangan.model.Transaction;
import cashflow.project.fy.catatankeuangan.model.TransactionGet;
import cashflow.project.fy.catatankeuangan.rest.ApiClient;
import cashflow.project.fy.catatankeuangan.rest.ApiInterface;
import cashflow.project.fy.catatankeuangan.utils.Tools;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailActivity extends AppCompatActivity {
    /**
     * Passed to DialogAddFragment and checked again in its callback, so only results tagged with
     * this code trigger a reload.
     */
    public static final int DIALOG_REQUEST_CODE = 300;
    private RecyclerView recyclerView;
    private TransacttionAdapter transacttionAdapter;
    /**
     * id is the saving account used by the list, summary and rename requests; tapping an item
     * overwrites it with that item's savingAccountId.
     */
    private Integer id, userId, account_id;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noConn, layNoData, layProgress, layProgressData;
    private TextView txtTitle, txtPemasukan, txtPengeluaran, txtSaldo;
    private Context mContext;
    private InterstitialAd mInterstitialAd;
    private SharedPreferences sharedPreferences;
    private String name, date = "", type = "", category = "", amount = "", desc = "";
    /**
     * The -1 defaults, like the empty strings above, are the values removeParam restores between
     * dialogs.
     */
    private Integer category_id = -1, idTrans = -1;
    /**
     * page and limit are reset to 1 and 100 on every full reload; lastPage comes from the server
     * and caps load-more paging.
     */
    private Integer page = 1, limit = 100, lastPage = null;
    private Dialog dialog;
    private AdView mAdView, adViewDialog;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        initToolbar();
        setupView();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mAdView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        // One AdRequest is kept in a field and reused for banner reloads and for the banner in the
        // rename dialog.
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // The banner loads a new ad whenever one is closed or fails to load, so the slot keeps
        // retrying for the life of the activity.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.loadAd(adRequest);
            }
        });

        // The interstitial is only reloaded on failure; onOptionsItemSelected shows it when it has
        // loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void setupView() {
        mContext = this;
        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Reads the stored "id", with -1 when nothing is stored.
        userId = sharedPreferences.getInt("id", -1);

        txtTitle = findViewById(R.id.txtTitle);
        layNoData = findViewById(R.id.layNoData);
        noConn = findViewById(R.id.noConn);
        recyclerView = findViewById(R.id.recyclerView);
        txtPemasukan = findViewById(R.id.txtPemasukan);
        txtPengeluaran = findViewById(R.id.txtPengeluaran);
        txtSaldo = findViewById(R.id.txtSaldo);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh and the no-connection panel both reload through connect, which resets
        // paging first.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                connect();
            }
        });

        noConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error panel and brings the list back before retrying, because
                // onFailure in getTransaction hid it.
                noConn.setVisibility(View.GONE);
                layNoData.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                connect();
            }
        });

        // connect only posts a delayed task, so the extras read below are already in id and
        // account_id when the requests are built.
        connect();

        Intent intent = getIntent();
        id = intent.getIntExtra("id", -1);
        account_id = intent.getIntExtra("account_id", -1);
        name = intent.getStringExtra("name");

        txtTitle.setText(name);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.colorWhite);
        Tools.setSystemBarLight(this);
    }

    private void connect() {
        // The 100 ms post runs after the current call returns, so the refresh spinner is set on a
        // layout that already exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                page = 1;
                limit = 100;
                swipeRefreshLayout.setRefreshing(true);
                // false makes the response replace the adapter rather than append to it; the
                // summary request runs in parallel and does not wait for it.
                getTransaction(false);
                getSumTransaction();
            }
        }, 100);
    }

    /**
     * more selects between appending a page (load-more) and rebuilding the whole list (first
     * page).
     */
    private void getTransaction(Boolean more) {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<TransactionGet> call = apiService.getTransaction(id, page, limit);
        call.enqueue(new Callback<TransactionGet>() {
            @Override
            public void onResponse(Call<TransactionGet> call, Response<TransactionGet> response) {
                swipeRefreshLayout.setRefreshing(false);

                if (response.body() != null) {
                    // Kept so the load-more listener can stop asking once page passes the last
                    // page the server reports.
                    lastPage = response.body().data.lastPage;

                    if (more) {
                        transacttionAdapter.insertDataMore(response.body().data.data);
                    } else {
                        iterResult(response.body().data.data);
                    }
                }
            }

            @Override
            public void onFailure(Call<TransactionGet> call, Throwable t) {
                // On a network failure the list is hidden and the no-connection panel shown;
                // tapping that panel retries.
                swipeRefreshLayout.setRefreshing(false);
                noConn.setVisibility(View.VISIBLE);
                layNoData.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
            }
        });
    }

    private void getSumTransaction() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<SummaryTransaction> call = apiService.getSummary(id);
        call.enqueue(new Callback<SummaryTransaction>() {
            @Override
            public void onResponse(Call<SummaryTransaction> call, Response<SummaryTransaction> response) {
                if (response.body() != null) {
                    SummaryTransaction.Data data = response.body().data;
                    iterSummary(data);
                }
            }

            // A failed summary request leaves the previous totals on screen.
            @Override
            public void onFailure(Call<SummaryTransaction> call, Throwable t) {

            }
        });
    }

    private void iterSummary(SummaryTransaction.Data data) {
        // Each number is turned into a string with + "", formatted by Tools.currencyFormat and
        // prefixed with "Rp ".
        txtPemasukan.setText("Rp " + Tools.currencyFormat(data.pemasukan + ""));
        txtPengeluaran.setText("Rp " + Tools.currencyFormat(data.pengeluaran + ""));
        txtSaldo.setText("Rp " + Tools.currencyFormat(data.saldo + ""));
    }

    private void iterResult(List<TransactionGet.Page.Data> items) {
        // An empty first page shows the no-data panel and hides the list, yet an adapter is still
        // built below; the add-dialog callback makes the list visible again.
        if (items.size() == 0) {
            layNoData.setVisibility(View.VISIBLE);
            noConn.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }

        // A new adapter is built on every full reload, so the click, long-click and load-more
        // listeners are attached again each time.
        transacttionAdapter = new TransacttionAdapter(this, items, R.layout.item_transaction);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(transacttionAdapter);

        transacttionAdapter.setOnItemClickListener(new TransacttionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, TransactionGet.Page.Data obj, int pos) {
                // Copies the tapped transaction into the shared fields that setupDialog sends, so
                // the dialog opens pre-filled for editing it.
                id = obj.savingAccountId;
                account_id = obj.accountID;
                date = obj.date;
                type = obj.type;
                category = obj.category.name;
                category_id = obj.category.id;
                amount = obj.amount;
                desc = obj.desc;
                idTrans = obj.id;

                setupDialog("Edit");
            }
        });

        transacttionAdapter.setOnItemLongClickListener(new TransacttionAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, TransactionGet.Page.Data obj, int pos) {
                dialogDelete(obj.id);
            }
        });

        transacttionAdapter.setOnLoadMoreListener(new TransacttionAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int currentPage) {
                // page is increased before the bound check. For example, with lastPage 3 the calls
                // move page to 2 and 3 and fetch each, then move it to 4 and fetch nothing.
                if (currentPage > 0) {
                    page++;
                    if (page <= lastPage)
                        loadNextData();
                }
            }
        });
    }

    private void loadNextData() {
        // Shows the adapter's loading state, then waits 1.5 s before requesting the next page with
        // more = true.
        transacttionAdapter.setLoading();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getTransaction(true);
            }
        }, 1500);
    }

    /**
     * The confirmation cannot be dismissed by tapping outside it; only "yes" sends the delete.
     */
    private void dialogDelete(final int id) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.hapus_data))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteTransaction(id);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteTransaction(final int transactionId) {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<Transaction> call = apiService.deleteTransaction(transactionId);
        call.enqueue(new Callback<Transaction>() {
            @Override
            public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                // Retrofit gives a null body for non-2xx responses, so the reload, toast and
                // RESULT_OK happen only on success.
                if (response.body() != null) {
                    connect();
                    Toast.makeText(mContext, response.body().message, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();
                    // RESULT_OK with an empty Intent tells the launching activity that data
                    // changed once this one finishes.
                    setResult(Activity.RESULT_OK, intent);
                }

                // Checked separately from the body, so a 400 response shows its own message
                // instead of the server's.
                if (response.code() == 400) {
                    Toast.makeText(mContext, getString(R.string.rekening_tidak_kosong), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Transaction> call, Throwable t) {
                String error = t.getMessage();
                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the current shared fields as fragment arguments, so "Edit" carries the tapped item and
     * "add" carries whatever removeParam last left.
     */
    private void setupDialog(String title) {
        FragmentManager fm = getSupportFragmentManager();
        DialogAddFragment dialogAddFragment = new DialogAddFragment();
        dialogAddFragment.setRequestCode(DIALOG_REQUEST_CODE);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("saving_account_id", id);
        bundle.putInt("account_id", account_id);
        bundle.putString("date", date);
        bundle.putString("type", type);
        bundle.putString("category", category);
        bundle.putInt("category_id", category_id);
        bundle.putString("amount", amount);
        bundle.putString("desc", desc);
        bundle.putInt("id_trans", idTrans);
        dialogAddFragment.setArguments(bundle);
        // The fragment sits on top of the content view and is added to the back stack, so Back
        // removes it before it closes the activity.
        ft.add(android.R.id.content, dialogAddFragment).addToBackStack(null).commit();

        dialogAddFragment.setOnCallbackResult(new DialogAddFragment.CallbackResult() {
            @Override
            public void sendResult(int requestCode, List<Transaction.Data> list) {
                // A saved transaction resets paging, restores the list views hidden by an empty
                // result or a failure, and reloads both the list and the summary.
                if (requestCode == DIALOG_REQUEST_CODE) {
                    page = 1;
                    limit = 100;
                    layNoData.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    noConn.setVisibility(View.GONE);
                    connect();

                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                }
            }
        });
    }

    /**
     * Reuses the dialog_add layout to rename the account and hides that layout's own balance view.
     */
    private void setupDialogEdit() {
        dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_add);
        TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
        // This local txtSaldo is the dialog's view and hides the activity's field of the same
        // name.
        TextView txtSaldo = dialog.findViewById(R.id.txtSaldo);
        txtSaldo.setVisibility(View.GONE);
        dialogTitle.setText(getString(R.string.edit_rekening));

        final EditText edName = dialog.findViewById(R.id.edNameSaving);

        layProgress = dialog.findViewById(R.id.layProgressSaving);
        edName.setText(name);

        adViewDialog = dialog.findViewById(R.id.adViewDialog);
        adViewDialog.loadAd(adRequest);

        // Integer division rounds the width down to a multiple of 100; for example, a width of
        // 1080 becomes 1080 / 100 * 100 = 1000.
        dialog.getWindow().setLayout(Tools.getWidth(this) / 100 * 100, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

        dialog.show();

        dialog.findViewById(R.id.btnSimpanSaving).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String name = edName.getText().toString();
                // matches("") is true only for an empty string, so a name of only spaces passes
                // the check.
                if (name.matches("")) {
                    edName.setError(getString(R.string.tidak_boleh_kosong));
                    edName.requestFocus();
                } else {
                    layProgress.setVisibility(View.VISIBLE);
                    updateSavingAccount(name);
                }
            }
        });
    }

    private void updateSavingAccount(String name_update) {
        // name is updated before the request, so reopening the rename dialog shows the new name
        // even if the server rejects it.
        name = name_update;
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<SavingAccount> call = apiService.putSavingAccount(id, name_update);
        call.enqueue(new Callback<SavingAccount>() {
            @Override
            public void onResponse(Call<SavingAccount> call, Response<SavingAccount> response) {
                layProgress.setVisibility(View.GONE);
                // The dialog closes on any HTTP response. On failure it stays open with progress
                // hidden, so the user can press save again.
                dialog.dismiss();
                if (response.body() != null) {
                    String message = response.body().message;
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                    // The title and RESULT_OK change only when the message is exactly "success",
                    // because matches compares the whole string.
                    if (message.matches("success")) {
                        txtTitle.setText(name_update);
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<SavingAccount> call, Throwable t) {
                String error = t.getMessage();
                layProgress.setVisibility(View.GONE);
                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Puts the shared edit fields back to their empty and -1 defaults, so the next add dialog
     * opens blank.
     */
    public void removeParam() {
        date = "";
        type = "";
        category = "";
        category_id = -1;
        idTrans = -1;
        amount = "";
        desc = "";
    }

    public void clickAction(View view) {
        // The add button is wired through this handler; it opens the same fragment as editing,
        // titled with the tambah_data string.
        if (view.getId() == R.id.add) setupDialog(getString(R.string.tambah_data));
    }

    @Override
    public void onBackPressed() {
        // The parent pops the dialog fragment if one is on the back stack, and otherwise finishes
        // the activity; the fields are cleared in either case.
        super.onBackPressed();
        removeParam();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        Tools.changeMenuIconColor(menu, getResources().getColor(R.color.colorPrimary));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the Back key, including removeParam.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // The two checks are independent, and the parent's result is returned for every item.
        if (item.getItemId() == R.id.action_edit) {
            // The interstitial shows only when one has loaded; the rename dialog opens either way.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            setupDialogEdit();
        }
        return super.onOptionsItemSelected(item);
    }
}
