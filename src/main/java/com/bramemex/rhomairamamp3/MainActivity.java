package com.bramemex.rhomairamamp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the album screens by their titles and opens the one picked. The screens name
 * it as their parent (R.array.activity_000_classes), so Up leads back here.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ListView list = (ListView) findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.album_screen_titles)));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    startActivity(new Intent().setClassName(this,
        getResources().getStringArray(R.array.album_screen_classes)[position]));
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_000);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.app_name);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Main";
  }
}
