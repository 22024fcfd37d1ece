/*
 * Shows the signed-in user's chat threads from Firestore and keeps them current. onCreateView
 * reads the profile from preferences and builds the list, then loadThreads fetches the user's
 * threads, newest first. Once that fetch completes, startListening registers a snapshot listener
 * that applies added, modified and removed threads. The threads and threadIds lists run in
 * parallel and are shared by the fetch, the listener, the search filter and the handling of a
 * returned thread. onStop drops the listener and onResume reloads, so changes made while the
 * fragment was stopped are picked up by a fresh fetch.
 */
package com.app.papplite.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.Model.ThreadModelSupport;
import com.app.papplite.R;
import com.app.papplite.adapter.ThreadAdapter;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.utils.RequestCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ChatListFragment extends Fragment {
    RecyclerView recyclerView;
    ThreadAdapter adapter;
    /**
     * Kept so the same dialog can be passed back to CommonUtils when it is shown, and hidden once
     * the fetch ends.
     */
    ProgressDialog progressDialog;
    FirebaseFirestore firestore;
    Profile profile;
    /**
     * Holds the active snapshot listener so that onStop can remove it; it is null whenever none is
     * registered.
     */
    ListenerRegistration listenerRegistration = null;
    /**
     * Reset by each loadThreads call and set once that call's fetch completes, whether it
     * succeeded or not.
     */
    private boolean threadsLoaded =false;

    /**
     * Parallel to threadIds: the thread at index i belongs to the Firestore document whose id is
     * threadIds.get(i). Every insert, move and removal below changes both lists at the same index
     * to keep them aligned.
     */
    ArrayList<ThreadModel> threads = new ArrayList<>();
    ArrayList<String> threadIds = new ArrayList<>();


    public ChatListFragment() {
    }


    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads arguments.
     */
    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Clears both lists first so that a view recreated through onCreateView, or a reload from
     * onResume, does not list every thread twice.
     */
    private void loadThreads() {
        threadIds.clear();
        threads.clear();
        threadsLoaded =false;


        progressDialog = CommonUtils.showProgressDialog(getActivity(), progressDialog);
        // Reads Allthreads/{uid}/threads once, ordered by dateTime with the newest first, so the
        // lists fill in display order and each document id goes to threadIds beside its model.
        firestore.collection("Allthreads").document(profile.getUid()).collection("threads").orderBy("dateTime", Query.Direction.DESCENDING).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // The listener starts whether the fetch succeeded or failed, but only while
                        // the fragment is resumed: a fetch that ends after onStop leaves it to
                        // onResume, which threadsLoaded lets reload the list.
                        threadsLoaded =true;
                        if (isResumed())
                            startListening();
                        CommonUtils.hideProgressDialog(progressDialog);
                        if (task.isSuccessful()) {
                            // An empty collection only shows a hint toast; if the listener was
                            // started, it adds the first thread when one appears.
                            if (task.getResult().getDocuments().size() > 0) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    try {


                                        // An empty groupObject marks a group thread stored without group details
                                        if (document.get("groupObject") != null)
                                            if (document.get("groupObject").equals("")) {
                                                // Read through ThreadModelSupport and rebuilt as a
                                                // ThreadModel with a null group object and
                                                // isGroupThread defaulting to "1", so later code
                                                // treats it as a group thread without a name.
                                                ThreadModelSupport model = document.toObject(ThreadModelSupport.class);
                                                ThreadModel threadModel = new ThreadModel(model.getCombineUid(), model.getDateTime(), model.getGroupID(), null, model.getIsGroupThread() == null ? "1" : model.getIsGroupThread(), model.getIsLastMsgSeen(), model.getLastMessage(), model.getSenderUid(), model.getSnederObject());
                                                threads.add(threadModel);
                                                threadIds.add(document.getId());
                                            } else {
                                                // A non-empty groupObject is read straight into
                                                // ThreadModel, and a missing isGroupThread becomes
                                                // "1".
                                                ThreadModel model = document.toObject(ThreadModel.class);
                                                if (model.getIsGroupThread() == null) {
                                                    model.setIsGroupThread("1");
                                                }
                                                threads.add(model);
                                                threadIds.add(document.getId());
                                            }
                                        else {
                                            // With no groupObject at all the thread is treated as
                                            // a one-to-one chat, so a missing isGroupThread
                                            // defaults to "0".
                                            ThreadModel model = document.toObject(ThreadModel.class);
                                            if (model.getIsGroupThread() == null) {
                                                model.setIsGroupThread("0");
                                            }
                                            threads.add(model);
                                            threadIds.add(document.getId());
                                        }
                                        adapter.refreshThreads();
                                    } catch (Exception e) {
                                        // A document that fails to convert is skipped with a toast
                                        // and the loop goes on with the rest; the conversion that
                                        // can fail runs before either list is touched.
                                        Toast.makeText(getContext(), "Problem occured while fetching data", Toast.LENGTH_LONG).show();
                                    }

                                }
                            } else {
                                Toast.makeText(getContext(), "Click on the top right icon to start your first chat", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // On a failed fetch the exception is shown in a toast and the lists
                            // stay empty, since they were cleared at the start.
                            Toast.makeText(getContext(), "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    private void startListening() {
        // Listens on the same collection without ordering; the registration is stored so onStop
        // can remove it.
        listenerRegistration = firestore.collection("Allthreads").document(profile.getUid()).collection("threads").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                // On a listen error the failure is logged and the lists are left as they are.
                if (e != null) {
                    Log.w("ContentValues", "Listen failed.", e);
                    return;
                }

                // An empty snapshot still carries the removal of the last thread.
                if (snapshots != null) {

                    // Walks only the changes since the previous snapshot; the first snapshot
                    // reports every existing document as ADDED.
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                        switch (dc.getType()) {

                            case ADDED:
                                // Skips ids the fetch already loaded, which covers that first
                                // batch of ADDED changes, so each thread appears once. A new
                                // thread goes to index 0 of both lists, at the top.
                                if (!threadIds.contains(dc.getDocument().getId())) {


                                    try {

                                        // Same three cases as in loadThreads, chosen by
                                        // groupObject: an empty string, another value, or absent.
                                        if (dc.getDocument().get("groupObject") != null)
                                            if (dc.getDocument().get("groupObject").equals("")) {
                                                ThreadModelSupport model = dc.getDocument().toObject(ThreadModelSupport.class);
                                                ThreadModel threadModel = new ThreadModel(model.getCombineUid(), model.getDateTime(), model.getGroupID(), null, model.getIsGroupThread() == null ? "1" : model.getIsGroupThread(), model.getIsLastMsgSeen(), model.getLastMessage(), model.getSenderUid(), model.getSnederObject());
                                                threads.add(0, threadModel);
                                                threadIds.add(0, dc.getDocument().getId());
                                            } else {
                                                ThreadModel model = dc.getDocument().toObject(ThreadModel.class);
                                                if (model.getIsGroupThread() == null) {
                                                    model.setIsGroupThread("1");
                                                }
                                                threads.add(0, model);
                                                threadIds.add(0, dc.getDocument().getId());
                                            }
                                        else {
                                            ThreadModel model = dc.getDocument().toObject(ThreadModel.class);
                                            if (model.getIsGroupThread() == null) {
                                                model.setIsGroupThread("0");
                                            }
                                            threads.add(0, model);
                                            threadIds.add(0, dc.getDocument().getId());
                                        }

                                    } catch (Exception ex) {
                                        Toast.makeText(getContext(), "Problem occured while fetching data", Toast.LENGTH_LONG).show();
                                    }

                                }
                                break;


                            case MODIFIED:
                                // Finds the changed thread by matching its document id in
                                // threadIds.
                                for (int i = 0; i < threads.size(); i++) {
                                    if (threadIds.get(i).equalsIgnoreCase(dc.getDocument().getId())) {


                                        try {

                                            // Keep the position when only the seen flag changed, otherwise move the thread to the top
                                            if (dc.getDocument().get("groupObject") != null)
                                                if (dc.getDocument().get("groupObject").equals("")) {
                                                    ThreadModelSupport model = dc.getDocument().toObject(ThreadModelSupport.class);
                                                    int index = 0;
                                                    // index stays 0, which moves the thread to the top,
                                                    // unless dateTime and lastMessage are unchanged and
                                                    // only the seen flag differs; in that case index is
                                                    // i and the thread keeps its place. A change where
                                                    // all three match also goes to the top.
                                                    if (model.getDateTime().equalsIgnoreCase(threads.get(i).getDateTime()) && model.getLastMessage().equalsIgnoreCase(threads.get(i).getLastMessage()) && (model.getIsLastMsgSeen() != threads.get(i).getIsLastMsgSeen())) {
                                                        index = i;
                                                    }
                                                    ThreadModel threadModel = new ThreadModel(model.getCombineUid(), model.getDateTime(), model.getGroupID(), null, model.getIsGroupThread() == null ? "1" : model.getIsGroupThread(), model.getIsLastMsgSeen(), model.getLastMessage(), model.getSenderUid(), model.getSnederObject());
                                                    // Insert-then-remove replaces the old entry. For i =
                                                    // 3 and index = 0, the new model goes to 0, the old
                                                    // one shifts to 4, and remove(i + 1) drops it. For
                                                    // index = i = 3, the new model lands at 3 and the
                                                    // old one, now at 4, is removed the same way.
                                                    threads.add(index, threadModel);
                                                    threads.remove(i + 1);
                                                    // The id is read before the insert shifts the list,
                                                    // so the same id moves with its thread.
                                                    threadIds.add(index, threadIds.get(i));
                                                    threadIds.remove(i + 1);
                                                } else {
                                                    ThreadModel model = dc.getDocument().toObject(ThreadModel.class);
                                                    int index = 0;
                                                    // Same position rule as in the empty-groupObject
                                                    // case.
                                                    if (model.getDateTime().equalsIgnoreCase(threads.get(i).getDateTime()) && model.getLastMessage().equalsIgnoreCase(threads.get(i).getLastMessage()) && (model.getIsLastMsgSeen() != threads.get(i).getIsLastMsgSeen())) {
                                                        index = i;
                                                    }
                                                    if (model.getIsGroupThread() == null) {
                                                        model.setIsGroupThread("1");
                                                    }
                                                    threads.add(index, model);
                                                    threads.remove(i + 1);
                                                    threadIds.add(index, threadIds.get(i));
                                                    threadIds.remove(i + 1);
                                                }
                                            else {
                                                ThreadModel model = dc.getDocument().toObject(ThreadModel.class);
                                                int index = 0;
                                                if (model.getDateTime().equalsIgnoreCase(threads.get(i).getDateTime()) && model.getLastMessage().equalsIgnoreCase(threads.get(i).getLastMessage()) && (model.getIsLastMsgSeen() != threads.get(i).getIsLastMsgSeen())) {
                                                    index = i;
                                                }
                                                if (model.getIsGroupThread() == null) {
                                                    model.setIsGroupThread("0");
                                                }
                                                threads.add(index, model);
                                                threads.remove(i + 1);
                                                threadIds.add(index, threadIds.get(i));
                                                threadIds.remove(i + 1);
                                            }

                                        } catch (Exception ex) {
                                        }
                                        // Stops after the first match, because the lists were just
                                        // reordered and the loop index no longer points at the
                                        // same entries.
                                        break;
                                    }
                                }
                                break;


                            case REMOVED:
                                // Removes the entry at the same index from both lists; an id that
                                // is not in the list is ignored.
                                for (int i = 0; i < threads.size(); i++) {
                                    if (threadIds.get(i).equalsIgnoreCase(dc.getDocument().getId())) {
                                        try {
                                            threads.remove(i);
                                            threadIds.remove(i);
                                        } catch (Exception ex) {
                                        }
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    // Redraws once per snapshot after all of its changes are applied, including a
                    // snapshot that has no changes.
                    adapter.refreshThreads();
                }


            }
        });
    }

    /**
     * Matches case-insensitively by substring: the group name for group threads, the sender name
     * otherwise. An empty filter hands the adapter the live lists again, so later changes show. The
     * result goes only to the adapter, with each thread's id, and threads itself is left unchanged.
     */
    public void filterThreads(String filterText) {
        if (filterText.isEmpty()) {
            adapter.setThreads(threads, threadIds);
            return;
        }
        // Collects the matches in the current order of threads.
        ArrayList<ThreadModel> tmpList = new ArrayList<ThreadModel>();
        for (ThreadModel model : threads) {

            // isGroupThread is set to "0" or "1" whenever a thread is loaded, so "1" selects the
            // group threads here.
            if (model.getIsGroupThread().equalsIgnoreCase("1")) {
                // A group thread stored without its group details has no name to match.
                if (model.getGroupObject() != null && model.getGroupObject().getGroupName().toLowerCase().contains(filterText.toLowerCase())) {
                    tmpList.add(model);
                }
            } else {
                if (model.getSnederObject().getName().toLowerCase().contains(filterText.toLowerCase())) {
                    tmpList.add(model);
                }
            }
        }
        ArrayList<String> tmpIds = new ArrayList<String>();
        for (ThreadModel model : tmpList) {
            // Takes each match's id from the same index in threadIds, which is found with indexOf
            // on threads.
            tmpIds.add(threadIds.get(threads.indexOf(model)));
        }
        adapter.setThreads(tmpList, tmpIds);
    }

    /**
     * Handles a return from a thread opened with OPEN_THREAD. It finds the thread by the returned
     * thread_id, copies in the group object from the my_thread JSON when that is present, and
     * moves the thread to index 0. Any exception, such as data being null, is caught, and the list
     * stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.OPEN_THREAD) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String strThread = (String) data.getSerializableExtra("my_thread");
                    String chat_threadId = (String) data.getSerializableExtra("thread_id");
                    String message = (String) data.getSerializableExtra("lastMessage");
                    String date = (String) data.getSerializableExtra("mdate");
                    ThreadModel updatedGroup_ChatModel = null;
                    if (strThread != null) {
                        // my_thread arrives as ThreadModel JSON, and only its group object is
                        // used.
                        updatedGroup_ChatModel = new Gson().fromJson(strThread, ThreadModel.class);
                    }

                    for (int i = 0; i < threads.size(); i++) {
                        if (threadIds.get(i).equalsIgnoreCase(chat_threadId)) {
                            ThreadModel model = threads.get(i);
                            if (strThread != null) {
                                model.setGroupObject(updatedGroup_ChatModel.getGroupObject());
                            }
                            // Message and date are applied only together, so a thread never gets
                            // one without the other.
                            if (message != null && date != null) {
                                model.setLastMessage(message);
                                model.setDateTime(date);
                            }
                            // Same insert-then-remove move as in the listener, with index 0: for i
                            // = 2 the model goes to 0, the old entry shifts to 3, and remove(3)
                            // drops it.
                            threads.add(0, model);
                            threads.remove(i + 1);
                            threadIds.add(0, chat_threadId);
                            threadIds.remove(i + 1);
                            break;
                        }
                    }

                } catch (Exception e) {

                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats_list, container, false);
        firestore = FirebaseFirestore.getInstance();
        // The profile is stored in preferences as JSON under SocialProfile, and its uid selects
        // the thread collection.
        profile = new Gson().fromJson(PrefManager.getString(getContext(), PrefKeys.SocialProfile.toString()), Profile.class);

        CommonUtils.setupAdLinks(view, getActivity());
        recyclerView = view.findViewById(R.id.recycler_chat_list);

        adapter = new ThreadAdapter(threads, getContext(), getActivity(), threadIds);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);


        // Runs last because the fetch and its callback use firestore, profile and adapter, which
        // are all set above.
        loadThreads();
        return view;
    }

    /**
     * After onStop removed the listener, reloads the threads, since whatever changed meanwhile was
     * never applied; loadThreads starts the listener again. Only after the last fetch has finished:
     * before that point, the fetch callback starts it, which avoids a second registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(listenerRegistration==null && threadsLoaded) {
            loadThreads();
        }
    }



    /**
     * Detaches the listener so no updates arrive while the fragment is stopped. Setting it to null
     * marks the list for onResume to reload.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(listenerRegistration!=null) {
            listenerRegistration.remove();
            listenerRegistration = null;
        }
    }
}
