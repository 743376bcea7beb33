package ua.ixdezo.ua;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A plugin kept in the app itself reaches the bridge only when it is registered here.
    registerPlugin(DriveAuthPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
