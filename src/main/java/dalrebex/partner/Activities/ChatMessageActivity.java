/*
 * Runs a one-to-one chat screen backed by the Firebase Realtime Database. onCreate reads the
 * intent extras, publishes this user's online presence, watches the friend's status and push
 * token, and builds a conversation key before attaching a child listener under Chat/<key>. Each
 * arriving message is filed into a date-keyed map, and that map is flattened into date headers and
 * message rows for the ChatAdapter after every change. Sending pushes a new child with a server
 * timestamp and, when the friend is offline, a push notification. The listeners kept in fields are
 * detached in onDestroy.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.reflect.TypeToken;

import dalrebex.partner.Adapters.ChatAdapter;
import dalrebex.partner.Database.DatabaseHandler;
import dalrebex.partner.Models.ChatMessage;
import dalrebex.partner.Models.ChatModelObject;
import dalrebex.partner.Models.DateObject;
import dalrebex.partner.Models.DateParser;
import dalrebex.partner.Models.ListObject;
import dalrebex.partner.Models.UserOnlineStatus;
import dalrebex.partner.Networks.NetworkRequest;
import dalrebex.partner.NotificationUtils.FirebasePushNotification;
import dalrebex.partner.NotificationUtils.FirebasePushNotificationResponse;
import dalrebex.partner.R;
import dalrebex.partner.Utils.Utils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageActivity extends Activity {

        /**
         * Conversation id: the two participant ids are sorted as strings and comma-joined, then
         * the job id is appended. For example, users "7" and "12" with job "30" give "12,7,30",
         * because string order puts "12" before "7".
         */
        private String key;
        private Context context;
        private String friend;
        private String user;

        private EditText editText;
        private RecyclerView recyclerView;

        /**
         * Kept current by friendStatusListener and read on send to decide whether a push
         * notification is needed.
         */
        boolean isFriendOnline = false;

        TextView agentLastseen;
        ImageButton backBtn;
        ImageButton callBtn;
        /**
         * Stays null until the token listener delivers a value, and remains null if no token is
         * stored for the friend.
         */
        String friendNotificationToken = null;
        String jobId;
        SharedPreferences pref;
        String agentNumber = "";
        String prefName = "IVY_Employee";
        /**
         * Holds the most recent message delivered to onChildAdded.
         */
        ChatMessage message;
        String userName;
        String agentName;
        String chatEmpId;
        String chatCustomerId;
        String chatJobid;
        String chatAgentNum;
        String chatCustomerName;
        FloatingActionButton btnSend;
        DatabaseReference databaseReference;
        ChildEventListener messagesListener;
        ValueEventListener friendStatusListener, friendTokenListener;
        private ChatAdapter chatAdapter = null;
        /**
         * Scratch reference to a day bucket, shared by setMessageIntoList and onChildChanged.
         */
        ArrayList<ChatMessage> list;
        /**
         * Maps DateParser day strings to that day's messages. Insertion order is kept, so day
         * groups are shown in the order their first message arrived.
         */
        Map<String, ArrayList<ChatMessage>> chathashmap = new LinkedHashMap<>();

        ArrayList<String> times = new ArrayList<>();
        int pastVisiblesItems, visibleItemCount, totalItemCount;
        private boolean loading = true;



        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_chat_message);
            context = this;
            pref = getSharedPreferences(prefName, MODE_PRIVATE);

            // The extras must be read first, because fetchDataThroughIntent copies them into user
            // and friend, and the presence and token listeners use those values as database paths.
            getIntentFromActivity();
            fetchDataThroughIntent();
            checkFriendOnlineStatusAndUpdateMine();
            getFriendPushNotificationToken();


            // settingIds builds key from user, friend and chatJobid, so it must run before
            // setFirebase and getFirstMessageTimeStamp, which both use key as the Chat child.
            settingIds();
            setFirebase();
            getFirstMessageTimeStamp();


            userName = chatCustomerName;


            // user is parsed as an int here, so a missing or non-numeric emp_id extra throws
            // NumberFormatException.
            chatAdapter = new ChatAdapter(null, this, user);
            chatAdapter.setUser(Integer.parseInt(user));
            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            // Stacking from the end anchors a short conversation to the bottom, next to the input
            // box.
            mLayoutManager.setStackFromEnd(true);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(chatAdapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = mLayoutManager.getChildCount();
                        totalItemCount = mLayoutManager.getItemCount();
                        pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                        if (loading) {
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                loading = false;
                            }
                        }
                    }
                }
            });

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blank or whitespace-only input is rejected with a toast, and nothing is
                    // written.
                    if (editText.getText().toString().trim().equals("")) {
                        Toast.makeText(ChatMessageActivity.this, "Please input some text...", Toast.LENGTH_SHORT).show();
                    } else {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("message", editText.getText().toString().trim());
                        map.put("sender", user);
                        // The server replaces this placeholder with its own clock in milliseconds,
                        // so date grouping and ordering use server time rather than device time.
                        map.put("timestamp", ServerValue.TIMESTAMP);
                        map.put("isSeen",false);
                        // push() creates a unique, time-ordered child key. The new child then
                        // comes back through onChildAdded, which is how the sender's own message
                        // reaches the list.
                        databaseReference.push().setValue(map);
                        // The friend only gets a push notification when a token is known and they are not online.

                        if (friendNotificationToken != null && isFriendOnline == false)
                            sendingPushNotification(friendNotificationToken, userName, editText.getText().toString().trim());


                        // The text is cleared only after it has been read for both the database
                        // write and the notification.
                        editText.setText("");

                    }


                }
            });

            backBtn = (ImageButton) findViewById(R.id.back_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks this user offline before closing, the same as the system back press.
                    addingUserInformationToFirebase();
                    finish();

                }
            });

             callBtn = (ImageButton)findViewById(R.id.call_btn);
             callBtn.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     Intent callIntent = new Intent(Intent.ACTION_DIAL);
                     // The number is dialled as "tel:+" plus agentNumber, so agentNumber is stored
                     // without a leading plus; "35612345678" becomes "tel:+35612345678".
                     // ACTION_DIAL only opens the dialler and does not place the call.
                     callIntent.setData(Uri.parse("tel:"+"+"+agentNumber));
                     startActivity(callIntent);
                 }
             });
        }


        public void settingIds() {
            btnSend = (FloatingActionButton) findViewById(R.id.btn_chat_send);
            editText = (EditText) findViewById(R.id.msg_type);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            agentLastseen = (TextView) findViewById(R.id.agent_lastseen_txt);

            // Sorting makes both participants derive the same key, whichever of them opens the
            // chat. The fixed-size list from Arrays.asList can still be sorted in place.
            List<String> keys = Arrays.asList(user, friend);
            Collections.sort(keys);

            key = join(",", keys)+","+chatJobid;


        }

        /**
         * Appends the separator after every element, then deletes the last character. This assumes
         * a one-character separator: ["12","7"] with "," gives "12,7," and then "12,7". An empty
         * list makes deleteCharAt(-1) throw.
         */
        public String join(String str, List<String> arr) {

            StringBuilder sb = new StringBuilder();
            for (String b : arr) {
                sb.append(b);
                sb.append(str);
            }
            sb.deleteCharAt(sb.toString().length() - 1);

            return sb.toString();
        }

        public void setFirebase() {
            databaseReference = FirebaseDatabase.getInstance().getReference().child("Chat").child(key);

            databaseReference.orderByKey().limitToLast(50);

            // Listens on the whole Chat/<key> node. onChildAdded fires once for each stored
            // message, then again for each new one.
            messagesListener = databaseReference.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null) {
                        message = dataSnapshot.getValue(ChatMessage.class);
                        message.setKey(dataSnapshot.getKey());

                        setMessageIntoList(message);
                        chatAdapter.addtoAdapter(message);

                        // Scrolling to the item count after each addition keeps the newest message
                        // in view.
                        recyclerView.smoothScrollToPosition(chatAdapter.getItemCount());
                        times.add(message.getMessage());

                        // Only the friend's unseen messages are marked seen, by writing
                        // isSeen=true on that child. This write comes back through onChildChanged.
                        if (!message.isSeen && message.getSender().equals(friend)) {
                            dataSnapshot.getRef().child("isSeen").setValue(true);
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "DataBase is null", Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    // Finds the changed message in its day bucket by matching timestamp, then key,
                    // replaces it at the same index and rebuilds the flattened list. If no bucket
                    // exists for that day, the change is ignored.
                    ChatMessage obj = dataSnapshot.getValue(ChatMessage.class);
                    obj.setKey(dataSnapshot.getKey());

                    // Uses the same DateParser day string as setMessageIntoList, so the lookup
                    // reaches the bucket the message was filed under.
                    String key = DateParser.convertDateToString(obj.getTimestamp());

                    int index = -1;
                    list = chathashmap.get(key);
                    if (list == null) {
                        return;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).getTimestamp();
                        if (obj.getTimestamp().equals(list.get(i).getTimestamp())) {
                            Log.e("updatedsms", "obj :"+obj.getTimestamp()+"list :"+list.get(i).getTimestamp());

                            Log.e("updatedsms", "matched keys");
                            if (obj.getKey().equals(list.get(i).getKey())) {
                                Log.e("updatedsms", "key :" + key+"list key :"+list.get(i).getKey());
                                index = i;
                                Log.e("updatedsms", "index :"+index);
                            }
                            if (index != -1) {
                                list.remove(index);
                                list.add(index, obj);
                                Log.e("updatedsms", list.set(index, obj) + "");

                                Log.e("updatedsms", index + "Updated value is :" + obj.getMessage());
                                generateListFromMap(chathashmap);
                                Log.e("updatedsms", "updated Done" + index);
                            }
                        }
                    }

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("tagkey", "postComments:onCancelled", databaseError.toException());
                }
            });
        }


        /**
         * Sets this user's isOnline to true now. It also registers server-side onDisconnect
         * writes, so that when the connection drops the server sets isOnline to false and
         * lastOnlineTime to server time.
         */
        public void checkFriendOnlineStatusAndUpdateMine() {
           DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Users").child(user);
           databaseReference.child("isOnline").setValue(true);
           databaseReference.child("isOnline").onDisconnect().setValue(false);
           databaseReference.child("lastOnlineTime").onDisconnect().setValue(ServerValue.TIMESTAMP);

            DatabaseReference reference =FirebaseDatabase.getInstance().getReference().child("Users").child(friend);
            friendStatusListener = reference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserOnlineStatus onlineStatus = dataSnapshot.getValue(UserOnlineStatus.class);
                    // A missing Users/<friend> node gives null, and the status label is left
                    // unchanged.
                    if(onlineStatus==null){
                        return;
                    }
                    isFriendOnline = onlineStatus.isOnline;

                    if(onlineStatus.isOnline==true){
                        agentLastseen.setText("Active");
                    }
                    else {
                        // A lastOnlineTime of 0 means no time was recorded, so the label keeps its
                        // previous text.
                        if(onlineStatus.lastOnlineTime!=0){
                            String time = formatDate(onlineStatus.lastOnlineTime);
                            agentLastseen.setText(time);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Gives the abbreviated month, two-digit day, year and 12-hour time with an AM/PM marker,
         * in the device's default locale and time zone.
         */
        public String formatDate(long timestamp){
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy, hh:mm a");
        return formatter.format(new Date(timestamp));
    }

        /**
         * Must run after getIntentFromActivity. The customer id becomes friend and the employee id
         * becomes user, and both are used as database paths from then on.
         */
        public void fetchDataThroughIntent() {
            agentName = chatCustomerName;
            agentNumber = chatAgentNum;
            friend = chatCustomerId;
            user = chatEmpId;

            TextView name = (TextView) findViewById(R.id.agent_name_txt);
            agentLastseen = (TextView) findViewById(R.id.agent_lastseen_txt);
            name.setText(agentName);
        }

        /**
         * Builds a GET URL with the token, title and message as encoded query parameters and sends
         * it through a new Volley queue. The success and error callbacks do nothing.
         */
        public void sendPushNotification(String notificationToken, String userName, String message) {
            String url;

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("http")
                    .authority("push-service.example")
                    .appendPath("cod_malta")
                    .appendPath("ondeman_services")
                    .appendPath("ivyservices")
                    .appendPath("fcm")
                    .appendQueryParameter("regId", notificationToken)
                    .appendQueryParameter("title", userName)
                    .appendQueryParameter("message", message)
                    .appendQueryParameter("push_type", "individual");

            url = builder.build().toString();

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String onResponse) {


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }
                    });
            Volley.newRequestQueue(ChatMessageActivity.this).add(stringRequest);
        }

        public void getFriendPushNotificationToken() {
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("NotificationToken");
            // Tracks NotificationToken/<friend>/token, so a token written after the screen opens
            // is still picked up before the next send.
            friendTokenListener = databaseReference.child(friend).child("token").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    friendNotificationToken = snapshot.getValue(String.class);
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });

            // An empty default means no token is stored, and in that case nothing is published for
            // this user.
            String token =  pref.getString("GCMToken","");
            if(!token.equals("")){
                databaseReference.child(user).child("token").setValue(token);
            }
        }

        private void scrollRecycler()
        {
            chatAdapter = new ChatAdapter(null, this, user);
            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(chatAdapter);

        }


        /**
         * Files the message under its day, creating the bucket on that day's first message. It
         * then rebuilds the whole flattened list, so each arrival costs work in proportion to all
         * loaded messages.
         */
        public void setMessageIntoList(ChatMessage message) {

            String date = DateParser.convertDateToString(message.getTimestamp());

            list = chathashmap.get(date);
            if (list == null) {
                list = new ArrayList<>();
                list.add(message);
                chathashmap.put(date, list);
            } else {
                list.add(message);
            }

            generateListFromMap(chathashmap);

        }

        /**
         * For each day key, adds a DateObject header followed by that day's messages in order. For
         * example, {"d1":[a,b], "d2":[c]} gives [header d1, a, b, header d2, c], which is handed
         * to the adapter and also returned.
         */
        private ArrayList<ListObject> generateListFromMap(Map<String, ArrayList<ChatMessage>> map) {
            ArrayList<ListObject> listObjects = new ArrayList<>();
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                DateObject dateObject = new DateObject();
                dateObject.setDate(key);
                listObjects.add(dateObject);
                ArrayList<ChatMessage> messages = map.get(key);
                for (int i = 0; i < messages.size(); i++) {
                    ChatModelObject chatModelObject = new ChatModelObject();
                    ChatMessage message = messages.get(i);
                    chatModelObject.setChatModel(message);
                    listObjects.add(chatModelObject);
                }
            }
            chatAdapter.setDataChange(listObjects);
            return listObjects;
        }

    public void getFirstMessageTimeStamp() {
        // Points at the same Chat/<key> path as setFirebase, so onDestroy's removal of
        // messagesListener still targets that path.
        databaseReference = FirebaseDatabase.getInstance().getReference().child("Chat").child(key);

        databaseReference.orderByKey()
        .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The check is on the snapshot object, not on whether it holds a child, so
                        // the key is recorded in DatabaseHandler whenever this one-time read
                        // succeeds.
                        if (dataSnapshot != null) {
                            new DatabaseHandler(ChatMessageActivity.this).addMessageKey(key);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

    }



        public void getIntentFromActivity() {
            Bundle extras = getIntent().getExtras();
            // Without extras, every chat field stays null. The employee id is still committed
            // under "uid", synchronously.
            if (extras != null) {
                chatAgentNum = extras.getString("agentNumber");
                chatCustomerId = extras.getString("customer_id");
                chatEmpId = extras.getString("emp_id");
                chatJobid = extras.getString("jobid");
                chatCustomerName = extras.getString("customer_name");
            }
            pref.edit().putString("uid",chatEmpId).commit();
        }


        /**
         * Builds the notification and data payloads from the stored name and phoneNumber, the two
         * chat ids, the message and the job id. It posts them to Utils.fcmSendURL through
         * NetworkRequest, and the callback only logs.
         */
        public void sendingPushNotification(String notificationToken, String userName, String message) {
            String chatagentName = pref.getString("name", "");
            String phoneNumber = pref.getString("phoneNumber", "");
            FirebasePushNotification.NotificationBean notification = new FirebasePushNotification.NotificationBean(message,
                    chatagentName
                    );


            FirebasePushNotification.DataBean data = new FirebasePushNotification.DataBean(user,friend,chatagentName
                    , userName, phoneNumber,message,chatJobid
                    );

            FirebasePushNotification notificationData = new FirebasePushNotification(notificationToken,notification,data);

            Type responseType = new TypeToken<FirebasePushNotificationResponse>() {}.getType();

            Log.e("NotificationData","user: "+user+"friend: "+friend+"title: "+userName+
                    "agentName: "+chatagentName+"msg: "+message+
            "jobid: "+chatJobid+"phoneNumber"+phoneNumber);
            NetworkRequest<Object> networkRequest = new NetworkRequest<>();
            networkRequest.sendPostNotification(ChatMessageActivity.this, responseType, notificationData
                   , Utils.fcmSendURL, (response, errorMessage) -> {
                       Log.d("NotificationSend","Send chat Notification");
                     });
        }

        private void addmoreMessages(ChatMessage message, String friend) {

        }

        /**
         * Uses the stored userID, which shadows the field user, and the stored GCMToken. The
         * literal "null" default marks a missing value, and if either value is missing nothing is
         * written.
         */
        public void addingUserInformationToFirebase() {
            String fcmToken = pref.getString("GCMToken","null");
            String user = pref.getString("userID","null");
            if(user.equals("null") || fcmToken.equals("null"))
                return;

            FirebaseDatabase.getInstance().getReference().child("NotificationToken").child(user).child("token").setValue(fcmToken);
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Users").child(user);
            // isOnline is set to false at once, while lastOnlineTime is written by the server only
            // when the connection drops.
            databaseReference.child("isOnline").setValue(false);
            databaseReference.child("lastOnlineTime").onDisconnect().setValue(ServerValue.TIMESTAMP);
        }

        @Override
        public void onBackPressed() {
            // Same exit path as the back button, so presence is updated whichever way the user
            // leaves.
            addingUserInformationToFirebase();
            finish();
        }

        @Override
        protected void onDestroy() {
            // The chat's listeners end with the screen, so a finished chat marks nothing seen.
            databaseReference.removeEventListener(messagesListener);
            // Fresh references to the same paths identify where each listener was attached, so
            // each removal reaches its listener.
            FirebaseDatabase.getInstance().getReference().child("Users").child(friend).removeEventListener(friendStatusListener);
            FirebaseDatabase.getInstance().getReference().child("NotificationToken").child(friend).child("token").removeEventListener(friendTokenListener);
            super.onDestroy();
        }

    }
