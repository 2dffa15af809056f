package com.obrorix.loyaltyavenue.views.stores;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.loyaltyavenue.listener.RemoveCardListener;
import com.obrorix.loyaltyavenue.thread.LoadImage;
import com.obrorix.loyaltyavenue.thread.RemoveCard;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.SubscribeWallet;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.List;

/**
 * Shows one store's details: description, card take/withdraw button, deals link, address, phone,
 * website and logo. Results come back through the RemoveCard and LoadImage callbacks.
 */
public class Store extends Fragment implements RemoveCardListener, LoadImageListener {

	/**
	 * Resolved once in onCreateView and kept in the field, so a recreated view reuses it instead
	 * of looking it up again.
	 */
	private Group g = null;
	
	/**
	 * True if the group comes from the fragment arguments (all stores list)
	 * False if the group comes from the activity intent
	 */
	private Boolean isFromAllStore = true;

	int mNum;
	private ProgressDialog progress;

	/**
	 * Create a new instance of Store, providing "num" as an
	 * argument.
	 */
	static Store newInstance(int num) {
		Store f = new Store();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to 1 when the fragment was created without arguments.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.store, container, false);
		
		try {

			TextView txtDescr = (TextView) v.findViewById(R.id.txtDescr);
			LinearLayout takeCard = (LinearLayout) v.findViewById(R.id.takeCard);

			LinearLayout seeDeals = (LinearLayout) v.findViewById(R.id.seeDeals);

			// Lookup order is the field, then the activity intent extra "group", then the first
			// entry of the "groups" argument, then the stored groups below.
			if (g==null){
				//V1 case, we have a group in the intent
				g = (Group) getActivity().getIntent().getSerializableExtra("group");

				if (g==null && getArguments()!=null){
					//V2 case, we have groups in the arguments
					Group[] groups = (Group[]) getArguments().getSerializable("groups");

					if (groups!=null && groups.length>0){
						g = groups[0];
						// The argument copy is used only for its id; the group shown is what
						// GroupController returns for that id.
						g = GroupController.getGroup(getActivity(), g.getId());
						isFromAllStore = true;
					}
				}else{
					//Not from allstore page but from storemain with no arguments and no group
					isFromAllStore = false;				
				}
			}
			
			// if still no group selected, take the first stored group (else the first favorite one) with its address
			if (g == null ) {
				List<Group> temp = DAOFactory.getGroupsDAO(
						getActivity()).findAll();

				// The favorite filter is tried only when findAll returned nothing.
				if (temp.size() == 0) {
					temp = DAOFactory.getGroupsDAO(
							getActivity()).filteredFind("favorite",
							"1");
				}

				if (temp.size() > 0) {
					g = temp.get(0);
					// Only the first address whose idParent equals the group uid is attached.
					List<Address> addresses = DAOFactory.getAddressDAO(
							getActivity()).filteredFind("idParent",
							g.getUid());
					
					if (addresses.size() > 0) {
						g.setAddress(addresses.get(0));
					}

				}
			}
				
			
			
		
			// Everything below needs a non-null g. Any throw is logged by the catches at the end,
			// and the view is returned filled only up to that point.
			GroupController.fillGroupDocInfo(getActivity(), g);
			
			if (isFromAllStore){
				txtDescr.setText(g.getSalesDescr());
			}else{
				//Masquage de la description du commerce
				txtDescr.setVisibility(View.GONE);
			}
			// A null result counts as not favorite and leads to the subscribe branch.
			Boolean isFavorite = GroupController.isFavorite(getActivity(), g.getId());

			TextView txtTakeCard = (TextView) v.findViewById(R.id.takeCardText);

			// vérification de la connexion accessible
			if (!NetworkUtil.isNetworkAvailable(getActivity())) {
				// Offline wins over the favorite state: the button is disabled and gets no
				// listener.
				takeCard.setEnabled(false);
				
				txtTakeCard.setText(getString(R.string.no_connection));
				txtTakeCard.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.no_connection, 0, 0, 0);

			} else if (isFavorite != null && isFavorite) {
				//the card is already taken: propose to withdraw it
				txtTakeCard.setText(getString(R.string.withdrawCard));
				
				//If no association managment type
				if (!("ASSOCIATION".equals(g.getManagementType()))){
					takeCard.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setMessage(
									getActivity().getString(
											R.string.confirmStoreDelete))
									.setCancelable(false)
									.setPositiveButton(
											getActivity().getString(
													R.string.mot_yes),
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																final int id) {
															// Kept in a field so processRemoveCard can dismiss
															// it. The last argument makes it non-cancelable
															// until removal ends.
															progress = ProgressDialog
																	.show(getActivity(),
																			"",
																			getActivity()
																			.getString(
																					R.string.cardsuppression),
																					true, false);
															// Suppression du groupe
															// dans la bd
															RemoveCard card = new RemoveCard(
																	getActivity(),
																	Store.this);
															card.execute(g);
														}
													})
													.setNegativeButton(
															getActivity()
															.getString(
																	R.string.mot_no),
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				final DialogInterface dialog,
																				final int id) {
																			dialog.cancel();
																		}
																	});

							final AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
				else{
					// ASSOCIATION groups show no withdraw button.
					takeCard.setVisibility(View.GONE);
				}				
			} else {
				takeCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent subWallet = new Intent(getActivity(),
								SubscribeWallet.class);
						subWallet.putExtra("g", g);
						// Request code 16 must match the check in onActivityResult.
						startActivityForResult(subWallet,Constants.ACTIVITY_RESULT_TAKECARD);
					}
				});
			}
		
			seeDeals.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFromAllStore){
						Intent dealIntent = new Intent(getActivity(), FragmentStoreMain.class);
						dealIntent.putExtra("group", g);
						dealIntent.putExtra("deal", "deal");
						startActivity(dealIntent);
					}else{
						((FragmentStoreMain)getFragmentManager().findFragmentById(R.id.pager).getActivity()).getViewPager().setCurrentItem(1, true); 
					}
				}
			});
			
			TextView txtBrief = (TextView) v.findViewById(R.id.txtBrief);
			txtBrief.setText(g.getCompanyBrief());

			TextView txtActivity = (TextView) v.findViewById(R.id.txtActivity);
			txtActivity.setText(g.getTags());
			
			//Recuperation et verification de la presence d'une adresse
			if (ObrorixUtil.isEmpty(g.getAddress())){
				LinearLayout mainAddress = (LinearLayout) v.findViewById(R.id.mainAddress);
				mainAddress.setVisibility(View.GONE);
			}else{	
				TextView txtAddress = (TextView) v.findViewById(R.id.txtAddress);
				
				
				if (g.getAddress()!=null){		
					String address = "";
					if (!ObrorixUtil.isEmpty(g.getAddress().getLine1())){
						address += g.getAddress().getLine1()+"\n";
					}
					if (!ObrorixUtil.isEmpty(g.getAddress().getLine2())){
						address += g.getAddress().getLine2()+"\n";
					}
					if (!ObrorixUtil.isEmpty(g.getAddress().getZip())){
						address += g.getAddress().getZip()+" ";
					}
					if (!ObrorixUtil.isEmpty(g.getAddress().getTown())){
						address += g.getAddress().getTown()+"\n";
					}
					
					// address is never null here. Trimming drops the trailing newline, e.g. "Line
					// A\n12345 Town\n" becomes "Line A\n12345 Town".
					final String finalAddress = address == null ? null : address.trim();
					// Empty unless both coordinates are known, e.g. "48.85,2.35".
					final String coord = g.getAddress().getClat() == null || g.getAddress().getClong() == null ? ""
							: g.getAddress().getClat() + "," + g.getAddress().getClong();
					
					if (ObrorixUtil.isEmpty(finalAddress)){
						if (ObrorixUtil.isEmpty(coord)){
							txtAddress.setVisibility(View.GONE);
						} else {
							txtAddress.setText("Coordonnées: ("+coord+")");
						}
					}
					else{
						txtAddress.setText(finalAddress);
					}
					
					
					txtAddress.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							String uri = "geo:";
							
							//Gestion des coordonnées (sera elle tout le temps présente ?)
							if (ObrorixUtil.isEmpty(coord)){
								uri += "0,0";
							}else{
								uri += coord;
							}
							
							//Adresse (qui s'affichera en texte clickable
							if (!ObrorixUtil.isEmpty(finalAddress)){
								// Spaces and newlines become "+", e.g.
								// "geo:1.5,2.5?q=Line+A+12345+Town".
								uri += "?q=" + finalAddress.replace(" ", "+").replace("\n", "+");
							}else{
								//Si pas d'adresse on centre la carte sur ses coordonnées avec un niveau de zoom 15
								uri += "?z=15";
							}
			
							Intent i = new Intent(android.content.Intent.ACTION_VIEW,	
									Uri.parse(uri));				
							startActivity(i);
						}
					});
				}else{
					txtAddress.setVisibility(View.GONE);
				}
			}
			
			//Mise a jour du telephone en tant que lien
			TextView txtTel = (TextView) v.findViewById(R.id.txtTel);
			
			if (ObrorixUtil.isEmpty(g.getTel()) && ObrorixUtil.isEmpty(g.getTel2())){
				txtTel.setVisibility(View.GONE);
			}else{
				// tel takes priority; tel2 is used only when tel is empty.
				final String tel;
				
				if (ObrorixUtil.isEmpty(g.getTel())){
					tel = g.getTel2();
				}else{
					tel = g.getTel();
				}
				
				txtTel.setText(tel);
				txtTel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						
						// ACTION_CALL dials directly and needs the CALL_PHONE permission. Without it
						// granted, ACTION_DIAL shows the number in the dialer instead.
						Intent intent = new Intent(getActivity().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
								== PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri
								.parse("tel:" + tel));
						startActivity(intent);
					}
				});
			}
			
			//Ajout du site web (de la même maniere que le telephone)
			TextView webLabel = (TextView) v.findViewById(R.id.webLabel);
			
			if (ObrorixUtil.isEmpty(g.getWebSite())){
				webLabel.setVisibility(View.GONE);
			}
			else
			{
				// Underlines the label's own text. The site address itself is never displayed.
				SpannableString contentUnderline = new SpannableString(webLabel.getText());
				contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);

				webLabel.setText(contentUnderline);
				
				webLabel.setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {
						String url = g.getWebSite();
						
						if (!url.startsWith("http")){
							url = "https://"+url;
						}
						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				});
			}
			
			
			ImageView logoGroup =(ImageView)v.findViewById(R.id.imgGroup);
			LoadImage load = new LoadImage(getActivity(), this, logoGroup);
			// Loads asynchronously. processLoadImage sets the drawable on the ImageView carried in
			// the result.
			load.execute(g.getImgUrl());
								
		} catch (Exception e) {
			Log.e("LOYALTY_AVENUE", "", e);
		} catch (Throwable e){
			Log.e("LOYALTY_AVENUE", "", e);
		}
		
		return v;
	}
	
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
    	if (requestCode==Constants.ACTIVITY_RESULT_TAKECARD ){
			// SubscribeWallet answers RESULT_OK once the card is taken. The activity is finished and
			// restarted with the group marked favorite, so the withdraw branch is shown.
			if (resultCode==Activity.RESULT_OK){
				FragmentStoreMain.isDirty = Boolean.TRUE;
				g.setFavorite(1);
				getActivity().finish();
				Intent i = new Intent(getActivity(), getActivity().getClass());
				i.putExtra("group", g);
				startActivity(i);
			}
		}
    }

	@Override
	public void processRemoveCard() {
		// Assumes the progress dialog was shown by the confirm dialog before RemoveCard ran.
		progress.dismiss();
		FragmentStoreMain.isDirty = Boolean.TRUE;
		getActivity().finish();
	}
	
	@Override
	public void processLoadImage(ImageViewDrawable result) {
		if (result != null) {
			result.getImage().setImageDrawable(result.getDrawable());
		}
	}
}
