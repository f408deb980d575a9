package jp.torrevia.neptune.plugin.gcm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows PushDialogFragment over the lock screen or home with this intent's extras ("key2").
 */
public class PushDialogActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      PushDialogFragment fragment = new PushDialogFragment();
      fragment.setArguments(getIntent().getExtras());
      fragment.show(getSupportFragmentManager(), "PushDialogFragment");
    }
  }
}
