/*
 * Shows a form for adding or editing one transaction, prefilled from the fragment arguments, and
 * sends it to the server through the REST client. Type, category and date are picked from small
 * pop-up dialogs opened by touching their fields, and each pick writes back into shared fields
 * that save() reads. Choosing a type clears the category and reloads the category list for that
 * type, so the category list depends on a type having been picked first. On a successful save the
 * new data goes to the registered CallbackResult, tagged with the request code, and the screen
 * goes back.
 */
package cashflow.project.fy.catatankeuangan.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cashflow.project.fy.catatankeuangan.R;
import cashflow.project.fy.catatankeuangan.model.Category;
import cashflow.project.fy.catatankeuangan.model.Transaction;
import cashflow.project.fy.catatankeuangan.rest.ApiClient;
import cashflow.project.fy.catatankeuangan.rest.ApiInterface;
import cashflow.project.fy.catatankeuangan.utils.Tools;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DialogAddFragment extends DialogFragment {
    /**
     * Fields below hold the form state shared between the touch handlers, the pick dialogs and
     * save(); type and category are only changed by the dialogs, while amount, desc and date are
     * re-read from their fields when Save is pressed.
     */
    private View root_view;
    private EditText edTanggal,edAmount,edKet,edKategori,edTipe;
    private TextView txtTitle;
    private SharedPreferences sharedPreferences;
    private String title,type="",category="",desc,amount,date;
    private Integer savingId,userId,idTrans,accountId,categoryId;
    private Calendar mCalendar;
    private LinearLayout layProgress,layProgressData;

    /**
     * Same pattern is used to show the default date, to format picked dates and hence for the date
     * string sent to the server.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Starts empty and is replaced only by getCategory, which runs only after a type is picked;
     * the category dialog lists whatever this holds at the time it opens.
     */
    private List<Category.Data> categories=new ArrayList<>();

    /**
     * Stays 0 unless setRequestCode is called, and is passed back unchanged in sendResult so the
     * receiver can tell which request finished.
     */
    private int request_code=0;
    public CallbackResult callbackResult;

    private AdView mAdView;

    /**
     * Must be set before a save finishes for the result to be delivered; if it is null the save
     * still succeeds and the screen still goes back.
     */
    public void setOnCallbackResult(CallbackResult callbackResult){
        this.callbackResult=callbackResult;
    }

    public DialogAddFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.fragment_add_detail, container, false);
        mCalendar=Calendar.getInstance();
        ImageButton btnBack=root_view.findViewById(R.id.bt_close);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through the host activity's back handling rather than dismissing
                // the dialog directly.
                getActivity().onBackPressed();
            }
        });
        // Arguments are required here: every prefill value is read from this bundle without a null
        // check on the bundle itself.
        Bundle bundle=getArguments();
        edKategori=root_view.findViewById(R.id.edKategori);
        edTipe=root_view.findViewById(R.id.edTipe);
        edTanggal=root_view.findViewById(R.id.edTanggal);
        txtTitle=root_view.findViewById(R.id.txtTitle);
        edAmount=root_view.findViewById(R.id.edAmount);
        edKet=root_view.findViewById(R.id.edKet);
        layProgress=root_view.findViewById(R.id.layProgress);
        layProgressData=root_view.findViewById(R.id.layProgressData);
        title=bundle.getString("title");
        txtTitle.setText(title);
        savingId=bundle.getInt("saving_account_id");
        accountId=bundle.getInt("account_id");
        date=bundle.getString("date");
        type=bundle.getString("type");
        category=bundle.getString("category");
        categoryId=bundle.getInt("category_id");
        idTrans=bundle.getInt("id_trans");
        amount=bundle.getString("amount");
        desc=bundle.getString("desc");
        // An empty date argument falls back to today, formatted as yyyy-MM-dd, so the date field
        // is filled before Save is pressed.
        edTanggal.setText(date.matches("")?dateFormat.format(mCalendar.getTime()):date);
        edTipe.setText(type);
        edKategori.setText(category);
        edAmount.setText(amount);
        edKet.setText(desc);

        edKategori.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press opens a dialog, so one tap does not open it again on the
                // move and up events that follow.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    setupDialogCategory();
                }
                // Returning false leaves the touch unconsumed, so the field still gets its normal
                // touch handling.
                return false;
            }
        });
        edTipe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    setupDialogType();
                }
                return false;
            }
        });
        edTanggal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    setupDialogDate();
                }
                return false;
            }
        });

        Button btnSave=root_view.findViewById(R.id.bt_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amount=edAmount.getText().toString();
                desc=edKet.getText().toString();
                date=edTanggal.getText().toString();

                // Checks run in order type, category, amount, description; only the first empty
                // one gets the error and focus, and save() runs only when all four are non-empty.
                // Date is not checked here.
                if (type.matches("")) {
                    edTipe.setError(getString(R.string.tidak_boleh_kosong));
                    edTipe.requestFocus();
                }else if(category.matches("")){
                    edKategori.setError(getString(R.string.tidak_boleh_kosong));
                    edKategori.requestFocus();
                }else if(amount.matches("")){
                    edAmount.setError(getString(R.string.tidak_boleh_kosong));
                    edAmount.requestFocus();
                }else if(desc.matches("")){
                    edKet.setError(getString(R.string.tidak_boleh_kosong));
                    edKet.requestFocus();
                }else{
                    save();
                }
            }
        });

        // ads
        MobileAds.initialize(getContext(), "ca-app-pub-0000000000000000~0000000000");
        // A closed ad or a failed load triggers a new load with the same request, so the banner
        // keeps requesting ads for as long as the view exists.
        mAdView = root_view.findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });

        // The user id is read from private preferences named after the package; -1 is used when no
        // id has been stored. It is read once here, before any save can run.
        sharedPreferences=getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        userId=sharedPreferences.getInt("id",-1);

        return root_view;
    }

    private void setupDialogDate(){
        // Writes the picked day into mCalendar as well as the field, so the next time the picker
        // opens it starts on the last picked date instead of today.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, monthOfYear);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                edTanggal.setText(dateFormat.format(mCalendar.getTime()));
            }
        };

        DatePickerDialog datePickerDialog=new DatePickerDialog(getContext(), date, mCalendar
                .get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void setupDialogCategory(){
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_category);
        // Integer division rounds the width down to a multiple of 100, e.g. 1080 becomes 1000.
        int width = Tools.getWidth(getContext()) / 100 * 100;
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

        ListView listView = dialog.findViewById(R.id.listView);
        TextView txt_title = dialog.findViewById(R.id.dialogTitle);
        txt_title.setText(getResources().getString(R.string.kategori));

        // Names are added in the same order as categories, so a clicked list position indexes
        // straight back into categories to get both name and id.
        List<String> list=new ArrayList<>();
        for(Category.Data i:categories){
            list.add(i.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_item, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                category=categories.get(position).name;
                // This is the only place categoryId is set after the arguments are read; a type
                // change clears the category name but not this id, and Save stays blocked until a
                // new category is picked here.
                categoryId=categories.get(position).id;
                edKategori.setText(category);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setupDialogType(){
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_category);
        int width = Tools.getWidth(getContext()) / 100 * 100;
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

        ListView listView = dialog.findViewById(R.id.listView);
        TextView txt_title = dialog.findViewById(R.id.dialogTitle);
        txt_title.setText(getResources().getString(R.string.type));

        // Two fixed choices; the chosen string is stored as type and also passed to getCategory to
        // fetch the matching categories.
        final List<String> typeList=new ArrayList<>();
        typeList.add("Pemasukan");
        typeList.add("Pengeluaran");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_item, typeList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                type= typeList.get(position);
                edTipe.setText(type);
                // Categories depend on the type, so the category is cleared and the list is
                // reloaded for the new type.
                category="";
                edKategori.setText("");
                getCategory(type);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void save(){
        layProgressData.setVisibility(View.VISIBLE);
        // A create request is always built first and is replaced by an update request only when
        // the title is exactly "Edit", since matches() must match the whole string.
        ApiInterface apiInterface= ApiClient.getClient().create(ApiInterface.class);
        Call<Transaction> call = apiInterface.postTransaction(userId,accountId,savingId,categoryId,type,amount,desc,date);
        if(title.matches("Edit")){
            call = apiInterface.putTransaction(idTrans,userId,accountId,savingId,categoryId,type,amount,desc,date);
        }
        call.enqueue(new Callback<Transaction>() {
            @Override
            public void onResponse(Call<Transaction> call, Response<Transaction> response) {
                // A form closed while the request ran drops the reply, as it no longer belongs to a
                // screen.
                if(!isAdded()) return;
                layProgressData.setVisibility(View.GONE);
                // Retrofit gives a null body for non-2xx replies, so the server message is shown
                // only for successful HTTP replies; the screen closes only when that message is
                // exactly "success".
                if(response.body()!=null){
                    String msg=response.body().message;
                    Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();

                    if(msg.matches("success")){
                        if(callbackResult != null){
                            callbackResult.sendResult(request_code,response.body().data);
                        }
                        getActivity().onBackPressed();
                    }
                }
                // Checked separately from the body, so a 400 reply shows the generic error text
                // instead of a server message.
                if(response.code()==400){
                    Toast.makeText(getContext(),getString(R.string.error),Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Transaction> call, Throwable t) {
                // Same guard as in onResponse; the exception message is shown as-is and the
                // progress view is hidden so the form can be used again.
                if(!isAdded()) return;
                String msg=t.getMessage();
                Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();
                layProgressData.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows its own progress view while loading. A reply with a body replaces the category list; a
     * failure or empty body keeps the previous list.
     */
    private void getCategory(String type){
        layProgress.setVisibility(View.VISIBLE);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<Category> call = apiInterface.getCategory(type);
        call.enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call, Response<Category> response) {
                layProgress.setVisibility(View.GONE);
                if(response.body()!=null) {
                    categories=response.body().data;
                }
            }

            @Override
            public void onFailure(Call<Category> call, Throwable t) {
                layProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lets the caller receive the saved transaction data along with the request code set by
     * setRequestCode.
     */
    public interface CallbackResult {
        void sendResult(int requestCode,List<Transaction.Data> newData);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title when this fragment is shown as a dialog, since the layout has
        // its own title text.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setRequestCode(int request_code){
        this.request_code=request_code;
    }
}
