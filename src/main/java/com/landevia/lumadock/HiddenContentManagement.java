package com.landevia.lumadock;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HiddenContentManagement {
    private static final int PAGE=30;
    interface Current{ boolean alive(); }
    private static final class Choice{
        final JSONObject row; final String scope, kind, value, title, key;
        Choice(JSONObject r){row=r;scope=r.optString("scope");kind=r.optString("kind");value=r.optString(scope.equals("category")?"category":"itemId");title=r.optString("title",value);key=scope+"\u0000"+kind+"\u0000"+value;}
    }
    private final Activity activity; private final ApiClient client; private final String sourceId,profileId,caption; private final Current current; private final Runnable changed;
    private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"LumaDock-hidden-content");t.setDaemon(true);return t;});
    private final List<Choice> rows=new ArrayList<>();
    private final Set<String> selected=new LinkedHashSet<>();
    private final EditText search; private final Spinner kind,scope; private final TextView summary,feedback;
    private final android.widget.Button selectMatching,clear,restore,refresh,previous,next;
    private final LinearLayout list; private AlertDialog review; private boolean busy; private int page; private volatile boolean closed;

    private HiddenContentManagement(Activity activity,LinearLayout root,ApiClient client,String sourceId,String profileId,String sourceName,String profileName,Current current,Runnable changed){
        this.activity=activity; this.client=new ApiClient(client.origin,client.bearer); this.sourceId=sourceId; this.profileId=profileId; caption=friendly(sourceName,"Selected source")+" / "+friendly(profileName,"Selected profile"); this.current=current; this.changed=changed;
        Ui.add(root,Ui.text(activity,caption,16,Ui.CYAN,true),10);
        Ui.add(root,Ui.text(activity,"Restore personal hidden channels, titles and categories. Quality filters still apply, so restoring a category does not override a hidden SD/HD group. Favourites and watch history stay saved.",13,Ui.MUTED,false),12);
        LinearLayout searchRow=Ui.row(activity); search=Ui.input(activity,"Search hidden choices",false); search.setSingleLine(); search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)}); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); searchRow.addView(search,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); Ui.addButton(searchRow,Ui.button(activity,"Search",false,()->filter())); Ui.add(root,searchRow,8);
        LinearLayout filters=Ui.row(activity); kind=spinner(new String[]{"All content","Live TV","Movies","TV series"}); scope=spinner(new String[]{"All hidden choices","Channels and titles","Categories"}); filters.addView(kind,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); filters.addView(scope,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); Ui.add(root,filters,8);
        summary=Ui.text(activity,"Loading hidden choices…",13,Ui.TEXT,true); Ui.add(root,summary,8);
        LinearLayout actions=Ui.row(activity); selectMatching=Ui.button(activity,"Select matching",false,()->{selected.clear(); for(Choice c:matches()){ if(selected.size()>=LibraryFilterPolicy.RESTORE_LIMIT)break; selected.add(c.key);} render();}); clear=Ui.button(activity,"Clear selection",false,()->{selected.clear(); render();}); restore=Ui.button(activity,"Restore selected…",true,()->review()); refresh=Ui.button(activity,"Refresh",false,()->load()); Ui.addButton(actions,selectMatching); Ui.addButton(actions,clear); Ui.addButton(actions,restore); Ui.addButton(actions,refresh); Ui.add(root,actions,8);
        feedback=Ui.text(activity,"Select up to 100 choices, then review before restoring.",12,Ui.MUTED,false); Ui.add(root,feedback,8);
        list=Ui.column(activity); Ui.add(root,list,8);
        LinearLayout pages=Ui.row(activity); previous=Ui.button(activity,"‹ Previous",false,()->{page--; render();}); next=Ui.button(activity,"Next ›",false,()->{page++; render();}); Ui.addButton(pages,previous); Ui.addButton(pages,next); Ui.add(root,pages,8);
        search.setOnEditorActionListener((view,id,event)->{ if(id==EditorInfo.IME_ACTION_SEARCH){filter();return true;} return false; });
        android.widget.AdapterView.OnItemSelectedListener changedFilter=new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> parent,android.view.View view,int position,long id){if(list!=null)filter();}public void onNothingSelected(android.widget.AdapterView<?> parent){}};
        kind.setOnItemSelectedListener(changedFilter); scope.setOnItemSelectedListener(changedFilter); load();
    }
    static HiddenContentManagement install(Activity activity,LinearLayout root,ApiClient client,String sourceId,String profileId,String sourceName,String profileName,Current current,Runnable changed){return new HiddenContentManagement(activity,root,client,sourceId,profileId,sourceName,profileName,current,changed);}
    private Spinner spinner(String[] labels){Spinner s=new Spinner(activity);android.widget.ArrayAdapter<String> a=new android.widget.ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,labels);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);return s;}
    private boolean alive(){return !closed&&!activity.isFinishing()&&!activity.isDestroyed()&&current.alive();}
    private String kindFilter(){return new String[]{"","live","movies","series"}[kind.getSelectedItemPosition()];}
    private String scopeFilter(){return new String[]{"","item","category"}[scope.getSelectedItemPosition()];}
    private List<Choice> matches(){List<Choice> out=new ArrayList<>();for(Choice c:rows)if(LibraryFilterPolicy.matches(friendly(c.title,"Hidden choice"),c.scope,c.kind,search.getText().toString(),scopeFilter(),kindFilter()))out.add(c);return out;}
    private void filter(){if(!alive()||busy)return; page=0; render();}
    private void busy(boolean value){busy=value;search.setEnabled(!value);kind.setEnabled(!value);scope.setEnabled(!value);refresh.setEnabled(!value);selectMatching.setEnabled(!value&&!rows.isEmpty());clear.setEnabled(!value&&!selected.isEmpty());restore.setEnabled(!value&&!selected.isEmpty());previous.setEnabled(!value&&page>0);next.setEnabled(!value&&(page+1)*PAGE<matches().size());}

    private void render(){ if(!alive())return; List<Choice> shown=matches(); int maxPage=Math.max(0,(shown.size()-1)/PAGE); page=Math.max(0,Math.min(page,maxPage)); int start=page*PAGE, end=Math.min(shown.size(),start+PAGE);
        int categories=0, channels=0; for(Choice c:rows)if(c.scope.equals("category"))categories++; else channels++;
        summary.setText(rows.size()+" hidden · "+categories+" categories · "+channels+" channels/titles\n"+shown.size()+" matching · "+selected.size()+" selected"+(shown.isEmpty()?"":" · Showing "+(start+1)+"–"+end));
        list.removeAllViews(); for(Choice c:shown.subList(start,end)){ CheckBox box=new CheckBox(activity); box.setText(friendly(c.title,"Hidden choice")+"\n"+LibraryFilterPolicy.label(c.scope,c.kind)); box.setTextColor(Ui.TEXT);box.setTextSize(14);box.setMinHeight(Ui.dp(activity,48));box.setBackground(Ui.surfaceStates(activity,0,5));box.setChecked(selected.contains(c.key));box.setEnabled(!busy);box.setOnCheckedChangeListener((b,checked)->{ if(checked){ if(selected.size()>=LibraryFilterPolicy.RESTORE_LIMIT){box.setChecked(false);feedback.setText("Restore the current selection before selecting more than 100 choices.");return;} selected.add(c.key);} else selected.remove(c.key); restore.setEnabled(!busy&&!selected.isEmpty()); clear.setEnabled(!busy&&!selected.isEmpty()); summary.setText(rows.size()+" hidden · "+shown.size()+" matching · "+selected.size()+" selected");}); Ui.add(list,box,4);} if(shown.isEmpty())Ui.add(list,Ui.text(activity,rows.isEmpty()?"Nothing is hidden for this source and profile.":"No hidden choices match these filters.",14,Ui.MUTED,false),8);busy(busy);}    private void load(){ if(!alive()||busy)return;busy(true);feedback.setText("Loading hidden choices…");worker.execute(()->{try{JSONArray raw=client.get("/api/visibility?sourceId="+ApiClient.query(sourceId)+"&profileId="+ApiClient.query(profileId)).getJSONArray("items");if(raw.length()>1000)throw new IOException("Too many hidden choices");List<Choice> parsed=new ArrayList<>();for(int i=0;i<raw.length();i++){Choice c=new Choice(raw.getJSONObject(i));if(!java.util.Arrays.asList("item","category").contains(c.scope)||!java.util.Arrays.asList("live","movies","series").contains(c.kind)||c.value.isEmpty()||c.value.length()>300)throw new IOException("Invalid hidden choice");parsed.add(c);}main.post(()->{if(!alive())return;rows.clear();rows.addAll(parsed);Set<String> keys=new java.util.HashSet<>();for(Choice c:rows)keys.add(c.key);selected.retainAll(keys);busy(false);feedback.setText("Select up to 100 choices. Closing this screen stops remaining requests.");render();});}catch(Exception e){main.post(()->{if(!alive())return;busy(false);feedback.setText("Hidden choices could not load. Choose Refresh to try again.");});}});}
    private void review(){ if(!alive()||busy||selected.isEmpty())return; List<Choice> pending=new ArrayList<>(); for(Choice c:rows)if(selected.contains(c.key))pending.add(c); if(pending.isEmpty())return; StringBuilder m=new StringBuilder(caption+"\n\nRestore "+pending.size()+" personal choices?\n");for(int i=0;i<Math.min(8,pending.size());i++)m.append("\n• ").append(friendly(pending.get(i).title,"Hidden choice")).append(" · ").append(LibraryFilterPolicy.label(pending.get(i).scope,pending.get(i).kind)); if(pending.size()>8)m.append("\n… and ").append(pending.size()-8).append(" more selected choices."); m.append("\n\nQuality filters still apply. Favourites and progress stay saved."); review=new AlertDialog.Builder(activity).setTitle("Review restoration").setMessage(m.toString()).setPositiveButton("Restore selected",(d,w)->restore(pending)).setNegativeButton("Keep hidden",null).create(); review.show();}
    // Auth and rate-limit failures stop the batch; other failures move on to the next choice.
    private void restore(List<Choice> pending){ if(!alive()||busy)return;busy(true);feedback.setText("Restoring selected choices…");worker.execute(()->{int done=0,failed=0;Set<String> applied=new java.util.HashSet<>();for(Choice c:pending){if(!alive())break;try{JSONObject body=ApiClient.json("sourceId",sourceId,"profileId",profileId,"scope",c.scope,"kind",c.kind,c.scope.equals("category")?"category":"itemId",c.value,"title",c.title,"hidden",false);if(client.post("/api/visibility",body).optBoolean("ok")){done++;applied.add(c.key);}else throw new IOException("Restore not confirmed");}catch(Exception e){failed++; if(e instanceof ApiClient.ApiException&&java.util.Arrays.asList(401,403,429).contains(((ApiClient.ApiException)e).status))break;}}
        int finalDone=done,finalFailed=failed; main.post(()->{if(!alive())return;Iterator<Choice> it=rows.iterator();while(it.hasNext())if(applied.contains(it.next().key))it.remove();selected.removeAll(applied);busy(false);feedback.setText(LibraryFilterPolicy.result(pending.size(),finalDone,finalFailed));if(!applied.isEmpty()&&changed!=null)changed.run();render();});});}
    private static String friendly(String value,String fallback){return(value==null||value.trim().isEmpty()||value.matches("(?is).*(?:https?://|www\\.).*"))?fallback:value.replaceAll("[\\p{Cntrl}]","").substring(0,Math.min(180,value.replaceAll("[\\p{Cntrl}]","").length()));}    void release(){if(closed)return;closed=true;main.removeCallbacksAndMessages(null);if(review!=null)review.dismiss();worker.shutdownNow();Thread cleanup=new Thread(()->{client.http.dispatcher().cancelAll();client.http.connectionPool().evictAll();},"LumaDock-hidden-cleanup");cleanup.setDaemon(true);cleanup.start();}
}
