/*
 * Lists files shared with the current user, or shared by the current user with others, and opens a
 * tapped file in DownloadFileActivity. The "type" intent extra selects the endpoint: "me" uses
 * findShare2MeByPage, and any other value uses findShare2OtherByPage. getMoreList fetches on a
 * background thread, appends rows on the UI thread, and calls itself again while full pages keep
 * arriving, so the whole share list loads when the screen opens. There is no folder navigation,
 * and the upload icon is hidden.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramero.ChatSDK;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.fileutils.FileUtils;
import com.cytenix.chatoa4government.adapter.NetSharedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetSharedActivity extends BaseActivity {
    private ListView fileListView;
    private NetSharedListAdapter fileListAdapter;
    private ArrayList<HashMap<String, Object>> files = new ArrayList<>();
    /**
     * Sent as the pageNum parameter. It goes up once per received item rather than once per
     * request, so a first full page of 25 moves it from 0 to 25.
     */
    private int pageNum = 0;
    private int pageSize = 25;

    private String type = "";

    public static FileTheme.BaseTheme theme = new FileTheme.White();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_file);

        ImageView iv_new_file = (ImageView) findViewById(R.id.iv_new_file);
        iv_new_file.setVisibility(View.GONE);

        // The starting intent must carry "type", because getMoreList calls equals on it.
        type = getIntent().getStringExtra("type");

        fileListView = (ListView) findViewById(R.id.zhou_file_listView);
        fileListAdapter = new NetSharedListAdapter(this, files);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String id = (String) files.get(i).get("id");
                if (id == null) {
                    return;
                }


                int size = (Integer) files.get(i).get("size");
                String url = (String) files.get(i).get("url");
                String name = (String) files.get(i).get("name");

                Intent in = new Intent(NetSharedActivity.this, DownloadFileActivity.class);
                String remoteUrl = url;
                if (!remoteUrl.contains("http://")) {
                    remoteUrl = "http://" + ChatSDK.Instance().getServerIp() + ":55555/file" + remoteUrl;
                }

                in.putExtra("remoteUrl", remoteUrl);
                in.putExtra("name", name);
                in.putExtra("size", String.valueOf(size));
                startActivity(in);

            }
        });
        fileListView.setAdapter(fileListAdapter);
        // Starts the chain of page requests.
        getMoreList();

        String title = getIntent().getStringExtra("title");
        TextView name = (TextView) this.findViewById(R.id.name);
        name.setText(title);
    }

    private void getMoreList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("pageNum", String.valueOf(pageNum)));
                params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));


                HttpRequestionState HTTPResponse;
                if(type.equals("me")) {
                    HTTPResponse = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/findShare2MeByPage", params, false);
                }else{
                    HTTPResponse = HTTPUtil.HTTPRequstionWrapper4OA("restapi/document/findShare2OtherByPage", params, false);
                }
                if (HTTPResponse.getState()) {
                    try {
                        final List<HashMap<String, Object>> myStartlist = new ArrayList<>();//存放要从服务器得到的值
                        JSONObject obj = HTTPResponse.jsonObject.getJSONObject("obj");
                        JSONArray arand = obj.getJSONArray("list");

                        for (int i = 0; i < arand.length(); i++) {
                            JSONObject an = (JSONObject) arand.get(i);
                            String id = an.getString("Id");
                            String name = an.getString("Name");
                            String fileUrl = an.getString("URL");
                            int fileSize = an.getInt("Size");

                            HashMap<String, Object> map = new HashMap<String, Object>(3);

                            map.put("id", id);
                            map.put("name", name);
                            int type = FileUtils.getFileType(name);
                            if(type == 1){
                                map.put("icon", theme.audioIcon);
                            }else if(type == 2){
                                map.put("icon", theme.videoIcon);
                            }else if(type == 3){
                                map.put("icon", theme.imageIcon);
                            }else if(type == 4){
                                map.put("icon", theme.txtIcon);
                            }else if(type == 5){
                                map.put("icon", theme.otherIcon);
                            }
                            // Counts items, which is what the next request sends as pageNum.
                            pageNum++;
                            map.put("type", 20);
                            map.put("size", fileSize);
                            map.put("url", fileUrl);

                            myStartlist.add(map);

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Appends rather than replaces, so rows from successive pages
                                // build up in order.
                                files.addAll(myStartlist);
                                fileListAdapter.notifyDataSetChanged();
                            }
                        });
                        // a full page: there may be more
                        if (arand.length() == pageSize) getMoreList();
                    } catch (Exception e) {

                    }


                }
            }
        }).start();

    }
}
