package unnamed;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback split by outcome: a 2xx answer goes to onResponse(Response), any other answer
 * to onError(), a failed call to onNetworkError().
 */
public abstract class ApiCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onResponse(response);
        } else {
            onError();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onNetworkError();
    }

    public void onResponse(Response<T> response) {
    }

    public void onError() {
    }

    public void onNetworkError() {
    }
}
