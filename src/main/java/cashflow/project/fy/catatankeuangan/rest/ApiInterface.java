/*
 * Declares the Retrofit endpoints the app calls, each returning a Call whose JSON body is parsed
 * into one of the model classes, with paths resolved against the base URL of the Retrofit
 * instance. Every POST and PUT is @FormUrlEncoded and sends its @Field values as a form body,
 * every GET sends @Query parameters in the URL, and @Path fills the {id} segment. Account, saving
 * account and transaction each follow the same pattern of get, post, put by id and delete by id.
 */
package cashflow.project.fy.catatankeuangan.rest;

import cashflow.project.fy.catatankeuangan.model.Account;
import cashflow.project.fy.catatankeuangan.model.Category;
import cashflow.project.fy.catatankeuangan.model.SavingAccount;
import cashflow.project.fy.catatankeuangan.model.SummaryTransaction;
import cashflow.project.fy.catatankeuangan.model.Transaction;
import cashflow.project.fy.catatankeuangan.model.TransactionGet;
import cashflow.project.fy.catatankeuangan.model.Users;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("users")
    Call<Users> postUser(
            @Field("name") String name,
            @Field("email") String email,
            @Field("password") String password
    );

    @GET("users")
    Call<Users> getUser(
            @Query("email") String email,
            @Query("password") String password
    );

    @GET("account")
    Call<Account> getAccount(
            @Query("user_id") Integer user_id
    );

    @FormUrlEncoded
    @POST("account")
    Call<Account> postAccount(
            @Field("user_id") Integer user_id,
            @Field("name") String name
    );

    @FormUrlEncoded
    @PUT("account/{id}")
    Call<Account> putAccount(
            @Path("id") Integer id,
            @Field("user_id") Integer user_id,
            @Field("name") String name
    );

    @DELETE("account/{id}")
    Call<Account> deleteAccount(
            @Path("id") Integer id
    );

    @GET("saving-account")
    Call<SavingAccount> getSavingAccount(
            @Query("account_id") Integer accountID
    );

    /**
     * saldo goes out as a String even though SavingAccount.Data reads it back as a Double.
     */
    @FormUrlEncoded
    @POST("saving-account")
    Call<SavingAccount> postSavingAccount(
            @Field("account_id") Integer account_id,
            @Field("name") String name,
            @Field("saldo") String saldo
    );

    /**
     * Only name is sent on update; saldo and account_id are not part of this form.
     */
    @FormUrlEncoded
    @PUT("saving-account/{id}")
    Call<SavingAccount> putSavingAccount(
            @Path("id") Integer id,
            @Field("name") String name
    );

    @DELETE("saving-account/{id}")
    Call<SavingAccount> deleteSavingAccount(
            @Path("id") Integer id
    );

    /**
     * Returns TransactionGet rather than Transaction because the listing comes wrapped in a Page;
     * page and limit travel as query parameters next to saving_account_id.
     */
    @GET("transaction")
    Call<TransactionGet> getTransaction(
            @Query("saving_account_id") Integer saving_account_id,
            @Query("page") Integer page,
            @Query("limit") Integer limit
    );

    @FormUrlEncoded
    @POST("transaction")
    Call<Transaction> postTransaction(
            @Field("user_id") Integer user_id,
            @Field("account_id") Integer account_id,
            @Field("saving_account_id") Integer saving_account_id,
            @Field("category_id") Integer category_id,
            @Field("type") String type,
            @Field("amount") String amount,
            @Field("desc") String desc,
            @Field("date") String date
    );

    /**
     * Same form fields as postTransaction plus the {id} path segment.
     */
    @FormUrlEncoded
    @PUT("transaction/{id}")
    Call<Transaction> putTransaction(
            @Path("id") Integer id,
            @Field("user_id") Integer user_id,
            @Field("account_id") Integer account_id,
            @Field("saving_account_id") Integer saving_account_id,
            @Field("category_id") Integer category_id,
            @Field("type") String type,
            @Field("amount") String amount,
            @Field("desc") String desc,
            @Field("date") String date
    );

    @DELETE("transaction/{id}")
    Call<Transaction> deleteTransaction(
            @Path("id") Integer id
    );

    /**
     * Filters by type through a query parameter; no user_id is sent.
     */
    @GET("category")
    Call<Category> getCategory(
            @Query("type") String type
    );

    /**
     * The reply carries one Data object rather than a list, as modeled by SummaryTransaction.
     */
    @GET("sum-transaction")
    Call<SummaryTransaction> getSummary(
            @Query("saving_account_id") Integer saving_account_id
    );

}
