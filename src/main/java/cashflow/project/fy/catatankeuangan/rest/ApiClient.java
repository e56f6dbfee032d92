/*
 * Hands out one shared Retrofit client with Gson conversion. The client is rebuilt whenever the
 * api.url system property names a base URL other than the cached client's, so tests can point it
 * at another port.
 */
package cashflow.project.fy.catatankeuangan.rest;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Where the backend listens unless the system property api.url names another address.
     */
    public static final String BASE_URL = "http://localhost:8000/";
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        String baseUrl = System.getProperty("api.url", BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
