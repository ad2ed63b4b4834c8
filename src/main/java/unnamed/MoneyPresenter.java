package unnamed;

import com.galravia.videoediter.MoneyApplication;

/**
 * Reports the user's credit balance (kept in SharedPrefs under "money") to the attached view.
 */
public class MoneyPresenter {
    public interface MoneyView {
        void showMoney(String money);
    }

    private MoneyView view;

    public void attachView(MoneyView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public void loadMoney() {
        if (view != null) view.showMoney(String.valueOf(SharedPrefs.get(MoneyApplication.getInstance(), "money", 0)));
    }
}
