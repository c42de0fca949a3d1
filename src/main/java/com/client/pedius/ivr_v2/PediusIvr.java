/*
 * Shows a service's IVR menu as a list the user can walk through. onCreate reads the node tree and
 * the styling from the launching intent. Each tap either opens a node's children or ends at a
 * leaf, which opens a web link or LeafActivity. Before a node opens, onItemClick may route it
 * through a terms page (TacWebView, answered in onActivityResult) or a consent dialog
 * (show_informativa); acceptances are stored in encrypted shared preferences so they are asked
 * once. Opening a level pushes the current level and its subtitle onto two parallel stacks, back
 * or the up arrow pops them, and at the root back leaves the screen.
 */
package com.client.pedius.ivr_v2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.PediusBaseActivity;
import com.client.pedius.R;
import com.client.pedius.analytics.SenderAnalyticManager;
import com.client.pedius.businesses.ImageLoader;
import com.client.pedius.ivr.ArrayListVisualObj;
import com.client.pedius.ivr.IvrObj;
import com.client.pedius.ivr.IvrTree;
import com.client.pedius.logger.MyLog;
import com.client.pedius.restyle.TacWebView;
import com.client.pedius.util.CompanyStatusSingleton;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import me.grantland.widget.AutofitTextView;

public class PediusIvr extends AppCompatActivity implements AdapterView.OnItemClickListener {
    // istanza corrente di questa activity
    private static PediusIvr instance;

    /**
     * Finishes the activity held in instance, or only logs when none is alive.
     */
    public static void stopActivity(){
        if(instance!=null){
            MyLog.printLog(instance.getClass().getName(), "Stop previus activity" + instance.getIntent().toString());
            instance.finish();
        }else {
            MyLog.printLog("Leaf Activity","Instance is null");
        }
    }
    // id identificativo del servizio
    private String service_id;
    //titolo del servizio
    private String title;
    /**
     * Stays empty when the intent has no ivr_language, because get_bundleObj then stops before
     * assigning it; startLeafActivity forwards it as ivr_language.
     */
    private String language="";
    //albero  innodi al livello corrente
    private IvrTree curr_sub_root;
    //stacl di padri  della curr_sub_roo
    private Stack<IvrTree> stack;
    //titolo del subobj nodo padre del curr_sub_root
    private Stack<String> stack_sub;
    //url imamgine servizio
    private  String url_img;
    //colore backgroun dei nodi nella lista
    private String bac_color, text_color;

    //listview che contiene la lista dei nodi
    protected ListView list_ivr;
    //logo del servizio
    private ImageView logo;
    /**
     * Looked up in build_TopBar and filled or hidden by show_first_footer, so build_TopBar has to
     * run first.
     */
    private ImageView footer;
    //layout lable face
    private AutofitTextView tv_title, tv_sub_title;


    //element selected
    private IvrObj selectedObj;
    /**
     * Request code for TacWebView; onActivityResult acts only on results that carry it.
     */
    final private int ACTIVITY_CODE = 571;

    ActionBar actionBar;
    Typeface font_normal;
    /**
     * font_bold and font_italic are static but loaded again on every onCreate; build_TopBar
     * applies them to the title and subtitle labels.
     */
    static Typeface font_bold;
    static Typeface font_italic;

    public static final String DEFAULT_BOLD_FONT_FILENAME = "fonts/Roboto-Bold_0.ttf";
    /**
     * Loaded into font_italic, while the file named by DEFAULT_ITALIC_FONT_FILENAME goes into
     * font_normal.
     */
    public static final String DEFAULT_BOLD_ITALIC_FONT_FILENAME = "fonts/ROBOTO-CONDENSEDITALIC.TTF";
    public static final String DEFAULT_ITALIC_FONT_FILENAME = "fonts/Roboto-Light_0.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the most recently created instance so stopActivity can finish it from elsewhere;
        // onDestroy clears it.
        instance = this;
        // The node whose terms are open in TacWebView, kept when the activity is recreated.
        if (savedInstanceState != null) {
            // When nothing was selected, onSaveInstanceState stored the JSON literal null, which
            // Gson reads back as null here.
            selectedObj = new Gson().fromJson(savedInstanceState.getString("ivr_selected_obj"), IvrObj.class);
        }

        Log.d("STANDARD_LOG_DEEP","PEDIUS IVR MI PARTE L'ON CREATE");

        // The fonts must exist before build_TopBar styles the labels, and font_bold is also used
        // in the action bar title span below.
        font_bold = Typeface.createFromAsset(getApplicationContext().getAssets(), DEFAULT_BOLD_FONT_FILENAME);

        font_normal = Typeface.createFromAsset(getApplicationContext().getAssets(), DEFAULT_ITALIC_FONT_FILENAME);

        font_italic = Typeface.createFromAsset(getApplicationContext().getAssets(), DEFAULT_BOLD_ITALIC_FONT_FILENAME);

        //icona screen layout
        setContentView(R.layout.ivr_list);

        //action bar settings
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setHomeAsUpIndicator(upArrow);

        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The action bar title is the app name, spanned over its whole length in bold italic at
        // 1.2 times the normal size.
        SpannableString s = new SpannableString(this.getResources().getString(R.string.app_name_pedius));
        // TypefaceSpan takes a font family name; the bold asset font can be given from Android 9.
        s.setSpan(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new TypefaceSpan(font_bold) : new TypefaceSpan("sans-serif"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
        s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), 0);
        actionBar.setTitle(s);

        actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.blue_pedius)));



        //recupero i parametri invati dall ativtity che crea l'istanza
        get_bundleObj();
        //stack contenente i padri del curr_sub_root
        stack = new Stack<IvrTree>();
        // stack and stack_sub are pushed together and popped together, one entry each per level
        // opened, so their sizes match and the top of stack_sub is the subtitle of the tree on top
        // of stack.
        stack_sub = new Stack<String>();
        //recupero i riferimenti dalla view
        list_ivr = findViewById(R.id.list_ivr);
        //setto il click alla view
        list_ivr.setOnItemClickListener(this);
        //costruisco la top bar e il footer
        build_TopBar();
        // Needs curr_sub_root from get_bundleObj and the footer view from build_TopBar, so it has
        // to follow both.
        show_first_footer();
        // Subtitle of the first level; when a child level opens it is pushed onto stack_sub, so
        // back restores it.
        String sub_title="Home";

        if(service_id.equals("8")){
            sub_title="Centro Relazioni Clientela";
        }
        Log.d("SERVICE_VIS","VEDO SOSTANZIALMENTE "+title);
        // Reports the opening of the service home page, with the service title as service_name.
        SenderAnalyticManager sa=new SenderAnalyticManager(getApplicationContext());
        sa.addParams("service_name", title);
        sa.performSend("service_home_page");
        //mostro la lista dgli obj
        showList(curr_sub_root,sub_title);
    }


    /**
     * Looks up the header views, styles them, loads the service logo from url_img and sets the
     * service title; it also finds the footer view that show_first_footer uses.
     */
    private void build_TopBar() {
        Log.d("RESIZE", "top bar build");
        //layout face
        tv_title = findViewById(R.id.ivr_title_lable);
        tv_title.setTypeface(font_bold);
        tv_sub_title = findViewById(R.id.ivr_sub_title_lable);
        tv_sub_title.setTypeface(font_italic);

        logo = findViewById(R.id.ivr_logo);
        footer = findViewById(R.id.ivr_footer);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            footer.setElevation(10);
        }

        ImageLoader icon = new ImageLoader(getApplicationContext(),true);
        icon.DisplayImage(url_img, logo, getApplicationContext());

        Log.d("CSL_TAG","my IVR2 id is  - "+ service_id);
        tv_title.setText(title);
    }

    /**
     * Stores the level as curr_sub_root, which onItemClick pushes when descending, and builds a
     * new adapter each time, so a position in onItemClick always refers to the list just shown.
     */
    private void showList(IvrTree curr_sub_root, String sub_title) {
        Log.d("DigitsTAG","PediusIVR show list ");
        this.curr_sub_root = curr_sub_root;
        tv_sub_title.setText(sub_title);
        //legametodo per il set la lista, e crea l'adapter lo il costruttore e le corrette risorse
        list_ivr.setAdapter(new PediusIvrAdapter(this, curr_sub_root,bac_color, text_color));
    }

    /**
     * Only the root nodes are checked. Each node whose footer is not null, "null" or empty loads
     * into the same view, so a later match loads over an earlier one. With no match the footer is
     * hidden and layout_footer is removed from main_layout; later levels leave it as it is.
     */
    private void show_first_footer() {
        Log.d("FOOTER","chiamo show_footer");
        boolean footer_found=false;
        LinearLayout main_layout=findViewById(R.id.main_layout);

        RelativeLayout fl=findViewById(R.id.layout_footer);
        for(IvrObj n:curr_sub_root) {
            if (n.getFooter() != null && !n.getFooter().equals("null") && !n.getFooter().equals("")) {
                ImageLoader icon = new ImageLoader(getApplicationContext(),true);
                icon.DisplayImage(n.getFooter(), footer, getApplicationContext());
                this.footer.setVisibility(View.VISIBLE);
                footer_found=true;
            }
        }
        Log.d("FOOTER","footer_found: "+footer_found);
        if( !footer_found){
            this.footer.setVisibility(View.INVISIBLE);
            main_layout.removeView(fl);
        }
    }
    //restituisce true se l'orario corrente è compreso tra l'arraly di ora di appertura minima e l'arraly di ora di chiusura massima
    // i due array hanno come indi gli indic dei giorni potrebbe succedere che un ndo abbia 2 orari di appertuta
    // E =[08,19] e l'errai di chiusura sia C=[12,21] [2'elemtno del array non viene considerato]
    //nodo ferie F  [-1,-1]
    public  boolean check_is_open(String[] open, String[] close){
        // With no schedule (open null or empty) the node is open. Otherwise today's index picks
        // one entry from each array, only the hour before ':' counts, and the node is open when
        // start <= hour < end. Example: "08:30" and "19:00" give 8 and 19, so 08:10 is open
        // because minutes are ignored, and 19:10 is closed. A holiday "-1" gives -1 and -1; every
        // hour is >= -1, so the node reads closed. Both arrays need an entry at today's index, 0
        // to 6.
        boolean is_open=true;
        if(open!= null && open.length>0) {
            Calendar cal = Calendar.getInstance();
            // lunedì = 0 ... domenica = 6
            int day = cal.get(Calendar.DAY_OF_WEEK) - 2;

            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday gives 0, Saturday 5 and
            // Sunday -1, which becomes 6 here.
            if(day<0){
                day=6;
            }
            Log.d("BNL", "day:" +day);

            int hh = cal.get(Calendar.HOUR_OF_DAY);

            if(hh == 0){
                Date d = cal.getTime();
                SimpleDateFormat frmt = new SimpleDateFormat("HH");
                hh = Integer.parseInt(frmt.format(d));
            }
            int h_i = get_hour_from_array(open[day]);
            int h_e = get_hour_from_array(close[day]);
            Log.d("BNL",hh+" "+h_i+" "+h_e);
            if(hh < h_i || hh >= h_e){
                is_open = false;
            }
        }
        return is_open;
    }


    /** parse oper array hour and return int
     */
    private int get_hour_from_array(String str) {
        // "-1" is parsed as it is. Any other value is cut at the first ':' and the part before it
        // is parsed, so "9:45" gives 9. A value with no ':' is parsed whole, and a non-numeric one
        // throws NumberFormatException.
        if(!str.equalsIgnoreCase("-1")){
            String[] hm=str.split(":");
            str=hm[0];
        }
        return Integer.parseInt(str);
    }
    /** click su un elemento della lista dei nodi
     *  position: index dell' elemento cliccobale all'interno della lista
     */
    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        //recupero l'elemento in base alla sua posizione nella lista
        selectedObj = ((PediusIvrAdapter) list_ivr.getAdapter()).getObject(position);
        // Each tap takes one route, in this order: terms not yet accepted go to TacWebView;
        // otherwise a node with an informativa title goes through the consent check; otherwise a
        // node with children opens its level; otherwise startLeafActivity. selectedObj is a field
        // because the TAC result and the dialogs act on it later.
        Log.d("IVR_TAG","click on: "+position+ " whatever it could be "+id);

        SharedPreferencesManagerImpl sh_p= new SharedPreferencesManagerImpl(getApplicationContext());
        SharedPreferences tac_prefs = sh_p.getEncryptedSharedPreferences();
        // The stored set is copied into a new HashSet because the set that getStringSet returns
        // must not be modified. A missing key gives an empty set, so any TAC then counts as not
        // yet accepted.
        Set<String> shared_keyset = new HashSet<>(tac_prefs.getStringSet("TAC_KEYSET", new HashSet<String>()));

        Log.d("SHARED_TAG_PREF","read set "+shared_keyset);
        boolean tac_to_accept= false;
        if(selectedObj.getTac() != null && !selectedObj.getTac().equals("")) // tac presente: va accettato se non gia' salvato
        {

            Log.d("SHARED_TAG_PREF","getTac not null and equal to "+selectedObj.getTac());
            tac_to_accept= true;
            for(String key:shared_keyset){
                Log.d("SHARED_TAG_PREF","checking tac key "+key);
                // Accepted TACs are stored under keys of the form tac_<service_id>_<tac>. A
                // matching key for this service clears tac_to_accept and skips the TAC screen.
                if(key.equals("tac_"+service_id+"_"+selectedObj.getTac())){
                    // Other keys in the set leave the flag as it is, so one match anywhere is
                    // enough.
                    tac_to_accept= false;
                }
            }
        }

        if(tac_to_accept){


            Intent intent = new Intent(this, TacWebView.class);

            Log.d("TAC_LINK","fragment services onitemclickbus "+ selectedObj.getTac());
            intent.putExtra("TAC_LINK",selectedObj.getTac());
            intent.putExtra("SERVICE_ID",service_id);
            // selectedObj stays set until the result arrives (onSaveInstanceState keeps it);
            // onActivityResult then opens its children or starts its leaf.
            startActivityForResult(intent, ACTIVITY_CODE);
        }else if( selectedObj.getInformativa_title() != null && !selectedObj.getInformativa_title().equalsIgnoreCase("")){

            // Per-node acceptance is keyed by name plus "-" plus informativa title, the same key
            // written in the agree handler of show_informativa. Nodes that share both values share
            // the acceptance.
            if(readABooleanStringSharedPreferences(selectedObj.getName()+"-"+selectedObj.getInformativa_title())){

                // Already accepted: no dialog and no opening-hours check, and the node opens at
                // once.
                if(selectedObj.getChildren().size() > 0){
                    Log.d("IVR_TAG","INFORMATIVA GIÀ ACCETTATA with children: ");
                    Log.d("IVR_BACK","add: "+curr_sub_root.toString()+" "+tv_sub_title.getText().toString());
                    stack_sub.push(tv_sub_title.getText().toString());
                    stack.push(curr_sub_root);
                    showList(selectedObj.getChildren(), selectedObj.getName());
                }else{
                    Log.d("IVR_TAG","Else con informatica accettata: so start "+selectedObj.toString());

                    startLeafActivity(selectedObj);
                }

            } else  if(check_is_open(selectedObj.getOpen(),selectedObj.getClose())){
                // Not yet accepted and open now, so the consent dialog decides.
                show_informativa(selectedObj);
            } else {
                // Outside opening hours the dialog is skipped and the node goes straight to
                // startLeafActivity, whether or not it has children.
                Log.d("IVR_TAG","Else  boolean shared informativa: so start " + selectedObj.toString());

                startLeafActivity(selectedObj);
            }
        }else if (selectedObj.getChildren().size() > 0) {

            Log.d("IVR_TAG","Children  sin informatica asociada: so start "+selectedObj.toString());
            Log.d("IVR_BACK","add: "+curr_sub_root.toString()+" "+tv_sub_title.getText().toString());
            // Push the level being left, and its subtitle, before showList replaces both, so that
            // onBackPressed can restore them.
            stack_sub.push(tv_sub_title.getText().toString());
            stack.push(curr_sub_root);
            showList(selectedObj.getChildren(), selectedObj.getName());
        } else {
            Log.d("IVR_TAG","Else  sin informatica asociada: so start "+selectedObj.toString());
            startLeafActivity(selectedObj);
        }
    }


    /**
     * Only an accepted result for ACTIVITY_CODE continues with selectedObj, opening its children
     * or its leaf as onItemClick does for nodes without terms; any other result leaves the current
     * list unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: tac accettato in TacWebView
        if (requestCode == ACTIVITY_CODE && resultCode == TacWebView.RESULT_ACCEPTED) {
            // selectedObj comes from the field, which onCreate restores if the activity was
            // recreated while TacWebView was open.
            if (selectedObj.getChildren().size() > 0) {
                stack_sub.push(tv_sub_title.getText().toString());
                stack.push(curr_sub_root);
                showList(selectedObj.getChildren(), selectedObj.getName());
            } else {
                startLeafActivity(selectedObj);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ivr_selected_obj", new Gson().toJson(selectedObj));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only while it still points here, so an older instance
        // destroyed after a newer one was created does not drop the newer one.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * The up arrow behaves like back: one level up, or leaving the screen at the root.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Holds the node for the agree handlers, which run after show_informativa has returned.
     */
    private IvrObj informativa_selectedObj;
    /**
     * For service "8" with a form, consent follows a shared flag kept by PediusBaseActivity; for
     * other nodes it follows a boolean per node, written on agree. In both cases agreeing opens
     * the children or the leaf, and cancel has no listener, so it only closes the dialog.
     */
    private void show_informativa (final IvrObj a){
        //dialog info per mostrare le info
        informativa_selectedObj= a;
        Log.d("INFORMATIVA", "entro in informativa-"+tv_title.getText().toString()+"-");
        Log.d("INFORMATIVA3", "entro in informativa3 data -"+informativa_selectedObj.toString()+"-");


        Log.d("INFORMATIVA3", "XXXXXXXXXXXXXXXXXX");
        Log.d("INFORMATIVA3", "entro in informativa3 form -"+informativa_selectedObj.getForm()+"-");

        Log.d("INFORMATIVA3", "XXXXXXXXXXXXXXXXXX");
        Log.d("INFORMATIVA3", "entro in informativa3 size -"+informativa_selectedObj.getForm().size()+"-");
        Log.d("INFORMATIVA3", "XXXXXXXXXXXXXXXXXX");

        // For service "8" with a non-empty form, the dialog appears only when the form has a
        // "Numero cliente" dtmf_first field and the flag read by readBnlInformativaPreferences is
        // not set. Otherwise the node opens without any dialog.
        if(service_id.equals("8") && informativa_selectedObj.getForm().size() > 0){
            if(contains_bnl_numero_cliente(informativa_selectedObj.getForm()) && !PediusBaseActivity.readBnlInformativaPreferences(getApplicationContext())) {

                AlertDialog.Builder alert=new AlertDialog.Builder(this);
                alert
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(a.getInformativa_text())
                        .setTitle(a.getInformativa_title())
                        .setPositiveButton(getString(R.string.agree),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        //apro la schermata per informare l'utente
                                        if(informativa_selectedObj.getChildren().size() > 0){
                                            stack_sub.push(tv_sub_title.getText().toString());
                                            stack.push(curr_sub_root);
                                            showList(informativa_selectedObj.getChildren(), informativa_selectedObj.getName());
                                        }else{
                                            startLeafActivity(informativa_selectedObj);
                                            // The shared flag is written only on this leaf path,
                                            // after LeafActivity has been started; agreeing on a
                                            // node with children does not write it.
                                            PediusBaseActivity.writeBnlInformativaPreferences(true, getApplicationContext());
                                        }

                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),null)
                        //mostto lall'utente
                        .show();
            }else{
                if(informativa_selectedObj.getChildren().size() > 0){
                    stack_sub.push(tv_sub_title.getText().toString());
                    Log.d("IVR_BACK","add: "+curr_sub_root.toString()+" "+tv_sub_title.getText().toString());
                    stack.push(curr_sub_root);
                    showList(informativa_selectedObj.getChildren(), informativa_selectedObj.getName());
                }else{
                    Log.d("IVR_BACK","Else:  ");
                    startLeafActivity(informativa_selectedObj);
                }
            }
        }else {
            if (a.getInformativa_title() != null && !a.getInformativa_title().equals("")) {
                AlertDialog.Builder alert=new AlertDialog.Builder(this);
                alert
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(a.getInformativa_text())
                        .setTitle(a.getInformativa_title())
                        .setPositiveButton(getString(R.string.agree),
                                new DialogInterface.OnClickListener() {

                                    // Stores the acceptance under the name-title key that
                                    // onItemClick checks, before opening the node.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // scrivo un valore booleano per segnalare che ho già accettato
                                        writeABooleanSharedPreferences(informativa_selectedObj.getName()+"-"+informativa_selectedObj.getInformativa_title(),true);

                                        //apro la schermata per informare l'utente
                                        if(informativa_selectedObj.getChildren().size() > 0){
                                            stack_sub.push(tv_sub_title.getText().toString());
                                            Log.d("IVR_BACK","add: "+curr_sub_root.toString()+" "+tv_sub_title.getText().toString());
                                            stack.push(curr_sub_root);
                                            showList(informativa_selectedObj.getChildren(), informativa_selectedObj.getName());
                                        }else{
                                            startLeafActivity(informativa_selectedObj);
                                        }

                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),null)
                        //mostto lall'utente
                        .show();
            }
        }
    }

    /**
     * Returns true at the first field named exactly "Numero cliente" with type "dtmf_first"; both
     * compare case-sensitively, and an empty form gives false.
     */
    private boolean contains_bnl_numero_cliente(ArrayListVisualObj form) {
        for(int i=0; i<form.size(); i++){
            Log.d("INFORMATIVA", "-"+form.get(i).getName()+"-"+form.get(i).getType()+"-");
            if(form.get(i).getName().equals("Numero cliente") && form.get(i).getType().equals("dtmf_first"))
                return true;
        }
        return false;

    }

    /** apre il link del nodo se presente, altrimenti prepara i parametri e avvia LeafActivity
     *
     * @param a nodo selezionato
     */
    private void startLeafActivity(IvrObj a){



        String link = a.getOpen_link().getA();
        if(link!=null && !link.equals("")){
            if(!link.contains("http")){
                link= "https://"+link;
            }
            Log.d("OPEN_LINK_TAG","the site to open is "+link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            // ACTION_VIEW hands the URL to whichever app handles it, and this screen stays on its
            // current level.
            startActivity(i);
        }else {


            Intent myIntent = new Intent(this, LeafActivity.class);
            Gson gson = new Gson();
            String firstM = a.getFirst_message();
            Log.d("FIRST_MESS_TAG", "firstM in startleaf " + firstM);
            // The form goes to LeafActivity as a JSON string under ivr_fields.
            String fields = gson.toJson(a.getForm());
            // ivr_title carries the service title shown in tv_title, and ivr_sub_title carries the
            // node's name.
            String sub_title = tv_title.getText().toString();
            String name = a.getName();

            String pnumber = a.getPhone_number();
            boolean disabled = a.isDisabled();

            Log.d("AXA", "select: " + a.toString());
            String id_node = a.getId_node();

            String[] open = a.getOpen();
            String[] close = a.getClose();

            String custom_wait_message = a.getWait_message();

            // l'interprete viene mostrato solo se la company del nodo coincide con quella nello stato corrente
            String interpreterCompanyID = a.getCompanyID();

            // Ends up true only when the node's company ID and the one in CompanyStatusSingleton
            // are both non-null and equal; every other case leaves it false.
            boolean branchToInterpreterActivity;

            if (interpreterCompanyID != null) {
                String companyIDinStatus = CompanyStatusSingleton.getInstance().getCompany_ID();
                if (companyIDinStatus != null) {
                    if (interpreterCompanyID.equals(companyIDinStatus))
                    //show interpreter activity
                    {
                        branchToInterpreterActivity = true;
                    } else {
                        branchToInterpreterActivity = false;
                    }
                } else
                    branchToInterpreterActivity = false;
            } else {
                branchToInterpreterActivity = false;
            }

            Log.d("CUSTOM_WAIT_MESSAGE", "custom wait: " + custom_wait_message);
            Bundle b = new Bundle();

            if (open != null) {
                for (int k = 0; k < open.length; k++) {
                    Log.d("BNL", "OPEN: " + open[k]);
                    Log.d("BNL", "OPEN: " + close[k]);
                }
            }

            b.putString("ivr_node_tac", a.getTac());
            b.putString("ivr_node_tdp", a.getTdp());
            b.putString("ivr_node_id", id_node);
            b.putBoolean("ivr_show_interpreter", branchToInterpreterActivity);
            b.putStringArray("ivr_close_orario", close);
            b.putStringArray("ivr_open_orario", open);
            // ARRAYLIST is always sent as an empty list.
            b.putStringArrayList("ARRAYLIST", new ArrayList<String>());
            b.putString("ivr_service_id", this.service_id);
            b.putString("ivr_service_first_message", firstM);
            b.putString("ivr_phone_number", pnumber);
            b.putBoolean("ivr_disabled", disabled);
            b.putString("ivr_language", this.language);
            b.putString("ivr_custom_wait_message", custom_wait_message);
            b.putString("ivr_fields", fields);
            b.putString("ivr_img", url_img);
            b.putString("ivr_title", sub_title);
            b.putString("ivr_sub_title", name);

            myIntent.putExtras(b);
            startActivity(myIntent);
        }

    }


    /**
     * At the root (empty stacks), a screen started over another activity goes back normally, while
     * a screen that is the task root finishes and removes its task. Below the root, the top tree
     * and its subtitle are popped together and shown again.
     */
    @Override
    public void onBackPressed() {
        Log.d("STANDARD_LOG_DEEP","ho activity dietro  : "+isTaskRoot());
        if (stack.isEmpty()) {
            if(!isTaskRoot()) {
                super.onBackPressed();
            }else{
                finishAndRemoveTask();
            }
        } else {
            // showList sets curr_sub_root again to the same popped tree.
            curr_sub_root = stack.peek();
            Log.d("IVR_BACK",stack.peek().toString()+" "+stack_sub.peek());

            showList(stack.pop(), stack_sub.pop());
            Log.d("tap","tap: "+stack.size());
        }
    }

    //recupero  i parametri inviat dall'acti che ha creato l'istanaza di questa
    protected void get_bundleObj() {
        // Each extra is read in turn inside one try block. A missing extra makes toString throw,
        // the exception is only logged, and every field after it keeps its earlier value.
        // curr_sub_root is rebuilt from the nodes JSON with Gson.
        Bundle b = getIntent().getExtras();
        try {
            String s =b.get("nodes").toString();
            Log.d("TAG","IVR LIST "+s);
            curr_sub_root= new Gson().fromJson(s,IvrTree.class);
            service_id = b.get("ivr_service_id").toString();
            language= b.getString("ivr_language").toString();
            Log.d("IVR_L","lang: "+language);
            bac_color = b.get("ivr_bc").toString();
            text_color = b.get("ivr_tc").toString();
            title = b.get("ivr_title").toString();
            url_img = b.get("ivr_img").toString();
            Log.d("IVRTREETAG","My nodes are "+s);

        } catch (Exception e) {
            Log.d("IVRTREETAG","I'm catching IVR this "+e.toString());
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();

    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All items are cleared each time the menu is prepared, so the action bar shows only the
        // up arrow and the title.
        menu.clear();
        return true;
    }

    /**
     * commit writes synchronously, so the value is stored before the caller goes on to open the
     * node.
     */
    public  void writeABooleanSharedPreferences(String field, boolean bolVal){
        Log.d("SH_BNL", "scrivo su: "+field+" value "+bolVal);
        SharedPreferencesManagerImpl sh_p= new SharedPreferencesManagerImpl(getApplicationContext());
        SharedPreferences.Editor shared_editor = sh_p.getEncryptedSharedPreferences().edit();
        shared_editor.putBoolean(field,bolVal);
        shared_editor.commit();
    }

    /**
     * A key that was never written reads as false, so a node counts as not accepted until
     * writeABooleanSharedPreferences stores true under its key.
     */
    public boolean readABooleanStringSharedPreferences(String field){
        SharedPreferencesManagerImpl sh_p= new SharedPreferencesManagerImpl(getApplicationContext());
        SharedPreferences sh_prefs = sh_p.getEncryptedSharedPreferences();
        boolean return_value = sh_prefs.getBoolean(field,false);
        Log.d("SH_BNL", "leggo da: "+field+" value "+return_value);
        return return_value;
    }



}
