/*
 * Full-screen rating prompt: the star bar drives setRating, which puts the dialog into exactly one
 * of three modes and relabels both buttons to match. In rate mode the store rating page opens; in
 * feedback mode a web feedback page opens with the app's label, package and version attached. The
 * later button records an answer only while no stars are chosen, and both buttons dismiss the
 * dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import com.bririmex.panda.R;

import java.net.URLEncoder;

public class RateDialog extends Dialog {

  public Button laterButton, rateButton;
  public boolean laterMode = true, rateMode = false, feedbackMode = false;
  public RatingBar ratingBar;
  public int rating;
  public static String TAG = "ASRateDialog";

  public RateDialog(Context context) {

    // The transparent window background lets the layout draw its own shape over the full-screen
    // theme.
    super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  }

  /**
   * Posts to the main looper so it can be called from any thread. Requires EngineCore.instance.
   */
  public static void showRatingDialog() {

    Handler handler = new Handler(EngineCore.instance.getActivity().getMainLooper());
    handler.post(new Runnable() {

      @Override
      public void run() {

        // Skips showing when the activity is already finishing, since the posted task may run
        // after it starts closing.
        if (!EngineCore.instance.getActivity().isFinishing()) {
          Dialog pd = new RateDialog(EngineCore.instance.getActivity());
          pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
          pd.show();
        }
      }
    });
  }

  public void setRating(int value) {
    rating = value;
    laterMode = true;
    rateMode = false;
    feedbackMode = false;
    // Zero stars keeps later mode; any positive rating picks rate or feedback mode.
    if (value > 0) {
      laterMode = false;
      // The star threshold alternates with the date code: an even code needs 4 stars for the store
      // and an odd one 3, so 3 stars gives feedback on even codes and the store on odd ones.
      int critValue = EngineCore.instance.getDateCode() % 2 == 0 ? 4 : 3;
      if (value >= critValue)
        rateMode = true;
      else
        feedbackMode = true;
    }

    if (laterMode)
      laterButton.setText(R.string.later);
    else
      laterButton.setText(android.R.string.cancel);

    if (rateMode)
      rateButton.setText(R.string.rateInStore);
    else if (feedbackMode)
      rateButton.setText(R.string.giveFeedback);
    else
      rateButton.setText(R.string.rate);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    setContentView(R.layout.rate_dialog);

    laterButton = findViewById(R.id.laterButton);
    rateButton = findViewById(R.id.rateButton);
    ratingBar = findViewById(R.id.ratingBar);

    ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

      @Override
      public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Fractional ratings are truncated, so 3.5 stars counts as 3.
        setRating((int) rating);
      }
    });
    rateButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (rateMode || feedbackMode) {
          // Tracking failures are swallowed so the button still goes on to its action and
          // dismisses.
          try {
            EngineCore.instance.sendEvent(2, 5, "Value", rating);
            EngineCore.instance.sendEvent(2, 5, EngineCore.intText(rating));
          } catch (Exception ex) {
          }
        }
        if (rateMode) {
          SocialMedia.markRatePromptAnswered();
          SocialMedia.openStoreRating();
        } else if (feedbackMode) {
          SocialMedia.markRatePromptAnswered();

          // describe the app (label, package, version) for the feedback page
          PackageManager packageManager = EngineCore.instance.getActivity().getPackageManager();
          String appText = "App";
          // Lookup or encoding failures are ignored, leaving appText as far as it was built, so
          // the page still opens.
          try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                EngineCore.instance.getActivity().getApplicationInfo().packageName, 0);
            if (applicationInfo != null) {
              String label = packageManager.getApplicationLabel(applicationInfo).toString();
              if (label.length() > 0)
                appText = label;
            }
            appText += " (Package:" + EngineCore.instance.getActivity().getApplicationInfo().packageName;
            PackageInfo packageInfo = packageManager.getPackageInfo(
                EngineCore.instance.getActivity().getApplicationInfo().packageName, 0);
            appText += " Version: " + packageInfo.versionName;
            appText += " Code: " + packageInfo.versionCode;
            appText += " Tag: 54fb1f78";
            appText += ")";
            // Encoded because the text goes into a query string and contains spaces, colons and
            // parentheses.
            appText = URLEncoder.encode(appText, "UTF-8");
          } catch (Exception ex) {
          }

          int storeType = EngineCore.instance.getStoreType();
          String platform;
          // Store types without a mapping here fall back to Other.
          switch (storeType) {
            case 0:
              platform = "Android";
              break;
            case 1:
              platform = "Amazon";
              break;
            case 4:
              platform = "Huawei";
              break;
            case 5:
              platform = "Samsung";
              break;
            default:
              platform = "Other";
              break;
          }

          try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("https://vendor.example/index.php?page=feedback&app=" + appText
                + "&platform=" + platform));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            EngineCore.instance.getActivity().startActivity(intent);
          } catch (Exception ex) {
            // A failed launch is reported and logged; the dialog still dismisses below.
            EngineCore.report(ex);
            Log.e(TAG, "share default android error", ex);
          }
        }

        // With no stars chosen, the rate button reaches here without recording an answer.
        dismiss();
      }
    });
    laterButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Once stars are chosen this button reads cancel and closes without marking the prompt
        // answered.
        if (laterMode)
          SocialMedia.markRatePromptAnswered();
        dismiss();
      }
    });

    // Starts in later mode with matching labels before the user touches the bar.
    setRating(0);
  }
}
