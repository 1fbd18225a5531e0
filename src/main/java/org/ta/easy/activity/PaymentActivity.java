/*
 * Shows an unpaid taxi order's date, addresses, ride and waiting times, distance and price, lists
 * the customer's saved cards, and pays the order through the payment system chosen by the service
 * settings. onCreate reads the order from the intent, builds the card list and views, passes the
 * order to a PresenterPaymentActivity, shows a blocking progress dialog and requests a payment
 * token, whose callback keeps the token or builds a Paystack helper. The pay button's listener
 * then branches on the settings' payment-system id. Results from card-add, card-entry and payment
 * screens return through onActivityResult. A successful payment stops the presenter's checker and
 * moves on to driver rating or the pickup map.
 */
package org.ta.easy.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.queries.payment.PaymentsToken;
import org.ta.easy.queries.payment.paystack.PaystackHelper;
import org.ta.easy.queries.payment.rivhit.RivhitCardAvailable;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.queries.payment.stripe.StripeHelper;
import org.ta.easy.queries.payment.wayforpay.QueryCardMenage;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerCardsListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;
import org.ta.easy.visa.PresenterPaymentActivity;
import org.ta.easy.visa.iPayment;

public class PaymentActivity extends BaseActivity implements
		iPayment.ActivityView,
		OnRecyclerViewMenuListener,
		View.OnClickListener {

	public static final String BUNDLE_KEY_SETUP = "TAXI_SERVICE_SETUP";
	/**
	 * Key for the Parcelable Order passed by the caller; without it mOrder stays null.
	 */
	public static final String BUNDLE_KEY_ORDER = "ORDER_UNPAID";

	private TextView historyDate;
	private TextView historyTime;

	RecyclerView list;
	private RecyclerCardsListAdapter mAdapter;

	private TextView historyAddressStart;
	private TextView historyAddressFinish;

	private TextView mTimeRide;
	private TextView mLenght;
	private TextView mTimeWait;

	private StatusObserver.ManageTimerHandler mHandler;
	private StatusObserver.ManageTimerWrapper mManageTimer;
	private ProgressDialog mProgressDialog;

	private StripeHelper mStripeHelper;
	private PaystackHelper mPaystackHelper;

	/**
	 * Set only by the token callback when the payment-system id is 1, and handed to the
	 * presenter's Braintree setup; null until that callback runs.
	 */
	private String mToken;
	private final int BRAINTREE_REQUEST_CODE_OK = 222;
	private Order mOrder;
	private iPayment.Presenter presenter;

	@Override
	public int setResourceLayout() {
		return R.layout.activity_payment;
	}

	@Override
	public boolean setDisplayHomeAsUpEnabled() {
		return false;
	}

	/**
	 * Starts true but onCreate replaces it with the settings' isUseDriverRate before any payment
	 * can finish; it picks EvaluateActivity or MapAddressPickUp after payment.
	 */
	private boolean mShowEvaluate = true;

	/**
	 * Loads the customer's cards with the shared TaxiService and Customer singletons and replaces
	 * the adapter's data on success; on error only a toast appears and the list keeps its old
	 * rows. Runs on every onStart, after a card is added, and after a card is made default or
	 * deleted.
	 */
	private void getRequestCards(final RecyclerCardsListAdapter adapter) {
		new QueryCards(new Options(TaxiService.getInstance(), Customer.getInstance()), new QueryCards.OnWfpCardsListener() {
			@Override
			public void onSuccess(List<Cards> cards) {
				adapter.setDataChanged(cards);
			}

			@Override
			public void onError(Exception error) {
				Toasty.error(getApplicationContext(), error.getMessage()).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The settings are read once; idPaymentSys below is captured by the click listener and
		// token callback, so both use the id as it was at creation.
		final TaxiServiceSettings taxiServiceSettings = getCurrentSettings();

		Bundle data = getIntent().getExtras();
		if (data != null) {
			if (data.containsKey(BUNDLE_KEY_ORDER)) {
				mOrder = data.getParcelable(BUNDLE_KEY_ORDER);
			}
		}

		mAdapter = new RecyclerCardsListAdapter(this, false);
		// With this activity as menu listener, a card row's menu choices arrive in
		// onMenuItemClick.
		mAdapter.setOnRecyclerViewMenuListener(this);

		final StatefulRecyclerView recyclerView = findViewById(R.id.list);
		recyclerView.setEmptyView(findViewById(R.id.empty_view));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
		recyclerView.setLayoutManager(mAdapter.getLayoutManager());
		recyclerView.setAdapter(mAdapter);


		mShowEvaluate = taxiServiceSettings.isUseDriverRate();
		// initView must run before showProgressDialog and the presenter, since it creates
		// mProgressDialog, which showProgressDialog dereferences, and finds the text views the
		// view callbacks write to.
		initView();

		presenter = new PresenterPaymentActivity(this);
		// The presenter gets mOrder, which may be null when no order extra was passed.
		presenter.doUpdateParams(mOrder);

		showProgressDialog();


		// the pay button stays disabled and grey for a few seconds
		findViewById(R.id.btnAction).setEnabled(false);
		findViewById(R.id.btnAction).setBackgroundColor(Color.GRAY);
		// After 4000 ms the button is enabled and restyled with the brand colour.
		// hideProgressDialog also enables it, so a token arriving sooner makes the grey button
		// tappable early.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.btnAction).setEnabled(true);
				set_buttons(findViewById(R.id.btnAction),
						TaxiService.getInstance().getBrandColor()
				);

			}
		}, 4000);

		final int idPaymentSys = taxiServiceSettings.getIdPaymentSys();
		initPaymentToken(savedInstanceState, idPaymentSys);

		// The card-add button starts the WayForPay wrapper with this activity; an added card's
		// result is handled in onActivityResult under WfpSdkWrapper.REQUEST_ADD_CARD.
		findViewById(R.id.btn_Cardadd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("dflf34949","112");
				switch (v.getId()) {
					case R.id.btn_Cardadd:
						new WfpSdkWrapper(getActivity(),new Options(TaxiService.getInstance(), Customer.getInstance()));
						break;
				}
			}

		});



		findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Dispatch on the service's payment-system id: 1 pays through Braintree, 2
				// checks for a Rivhit card and then pays, 3 asks the server to pay, and 4 goes
				// through Paystack. Any other id makes the tap do nothing.
				switch (idPaymentSys) {
					case 1:
						payBrainTree();
						break;
					case 2:
						initPayHebrew();
						break;
					case 3:
						// The host comes from the TaxiService singleton; ids go into the body as
						// strings. If a put throws, the body is sent with only the fields added
						// before it.
						String url = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());
						final JSONObject obj = new JSONObject();
						try {
							obj.put("command", "pay_order");
							obj.put("id_taxi", String.valueOf(TaxiService.getInstance().getId()));
							obj.put("phone", Customer.getInstance().getPhone());
							obj.put("code", Customer.getInstance().getCode());
							obj.put("id_order", String.valueOf(mOrder.getIdOrder()));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// UI work in onSucess goes through runOnUiThread, so it runs on the main
						// thread whatever thread delivers the response.
						final OkAsyncPost post = new OkAsyncPost(url);
						post.addHeader("Content-Type", "application/json");
						post.addBodyString(obj.toString());
						post.doRequest(new OkAsyncPost.CustomCallback() {
							@Override
							public void onSucess(String response) {
								// A response that isn't JSON leaves this empty object, so payOrder
								// is empty and the status reads -1.
								JSONObject jsonObject = new JSONObject();

								try {
									jsonObject = new JSONObject(response);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								final JSONObject payOrder = jsonObject.optJSONObject("pay_order") != null ? jsonObject.optJSONObject("pay_order") : new JSONObject();
								// A missing status, answer or pay_order counts as -1 and shows
								// error_data (or ERROR) as a toast.
								// Status 2 opens the web payment page, and status 1 means the
								// order is paid.
								if(payOrder.optInt("status", -1) != -1){
									if(payOrder.optInt("status", -1) == 2) {
										// The web page's url, method and body default to a single
										// space when absent. The result returns under request code
										// 314, which has no case below: an OK result falls to the
										// default branch and any other shows the payment-failed
										// toast.
										final JSONObject data = payOrder.optJSONObject("data");
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent(getActivity(), Cr_WebActivity.class);
												intent.putExtra("url", data.optString("url", " "));
												intent.putExtra("method", data.optString("method", " "));
												intent.putExtra("body", data.optString("body", " "));
												intent.putExtra("idOrder", String.valueOf(mOrder.getIdOrder()));
												getActivity().startActivityForResult(intent, 314);
											}
										});
									}
								}
								if(payOrder.optInt("status", -1) == -1){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toasty.error(getActivity(), payOrder.optString("error_data", "ERROR"), Toast.LENGTH_LONG).show();
										}
									});
								}

								// showEvaluateDriver already chooses by mShowEvaluate and clears
								// the task; the else branch here starts the map screen with no
								// flags instead.
								if(payOrder.optInt("status", -1) == 1){
									paySuccessNotice();
									if (mShowEvaluate) {
										showEvaluateDriver(mOrder.getIdOrder());
									} else {
										Intent mapIntent = new Intent(PaymentActivity.this, MapAddressPickUp.class);
										startActivity(mapIntent);
									}
								}

							}

							@Override
							public void onFailure(String error) {
								// A failed request closes the activity with no message.
								finish();
							}
						});
						break;
					case 4:
						// The helper exists only after the token arrived for id 4; until then this
						// tap does nothing.
						if (mPaystackHelper != null) {
							mPaystackHelper.initPay(
									mOrder.getIdOrder(),
									new PaystackHelper.OnPaystackListener() {
										@Override
										public void onComplete() {
											// Completion and progress both keep the button
											// disabled; only onPaymentFailed, through
											// hideProgressDialog, enables it again.
											findViewById(R.id.btnAction).setEnabled(false);
										}

										@Override
										public void onProgress() {
											findViewById(R.id.btnAction).setEnabled(false);
										}

										@Override
										public void onPaymentFailed() {
											Toasty.error(getBaseContext(), R.string.payment_false, Toast.LENGTH_SHORT).show();
											hideProgressDialog();
										}
									}
							);
						}
						break;
				}

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.i("HTTPBraintree","PaymentActivity -> onStart");
		getRequestCards(mAdapter);



		// Cards are reloaded and the presenter restarted each time the activity becomes visible,
		// not just on creation.
		presenter.doStart(mOrder);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mStripeHelper != null) {
			// Stripe state is saved only when the helper was built.
			mStripeHelper.onSaveInstanceState(outState);
		}
	}
	@Override
	protected void onDestroy() {
		// The shared Order singleton is cleared whenever this activity is destroyed, before the
		// Stripe helper is released.
		Order.getInstance().cleanAll();

		if (mStripeHelper != null) {
			mStripeHelper.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final Bundle extras = data == null ? null : data.getExtras();


		// A card-add result is handled here and then also passes through the switch below: an OK
		// one falls to the default branch. Only "WebPaySuccess" reloads the cards; "WebPayFailed"
		// and any other string change nothing.
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == WfpSdkWrapper.REQUEST_ADD_CARD && extras != null
					&&
					extras.containsKey("WFPayCardActivityResult")
					) {
				String result = extras.getString("WFPayCardActivityResult", "");
				switch (result) {
					case "WebPaySuccess":
						getRequestCards(mAdapter);
						break;

					case "WebPayFailed":
						break;
				}
			}
		}

		// Any result other than RESULT_OK, for any request code, shows the payment-failed toast
		// and hides the dialog, which also enables the pay button; for example, backing out of the
		// card-entry screen gives RESULT_CANCELED and lands here.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					// 777 is the card-entry screen opened from onCardEmpty. An OK result from it
					// means the order is paid there: the progress dialog stays up until the status
					// check sees it.
					case 777:
						showProgressDialog();
						break;

					case BRAINTREE_REQUEST_CODE_OK:
						break;

					// After the Paystack helper handles the charge, control falls into default so
					// the Stripe helper, if built, sees the same result.
					case PaystackHelper.REQUEST_CHARGE:
						if (mPaystackHelper != null) {
							mPaystackHelper.onActivityResult(requestCode, data);
						}
						// falls through to the Stripe handler
					default:
						if (mStripeHelper != null) {
							mStripeHelper.onActivityResult(requestCode, resultCode, data);
						}
						break;
				}
				break;

			default:
				Toasty.error(getBaseContext(), R.string.payment_false, Toast.LENGTH_SHORT).show();
				hideProgressDialog();
				break;
		}
	}

	private void initProgressBar() {
		// Neither back nor an outside touch cancels the dialog, so only dismiss calls in this
		// class remove it. It is shown at once, which makes onCreate's later showProgressDialog a
		// no-op through its isShowing check.
		mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.updating_data));
		showProgressDialog();
	}

	private void initView() {
		historyDate = findViewById(R.id.history_date);
		historyTime = findViewById(R.id.history_time);
		historyAddressStart = findViewById(R.id.history_address_start);
		historyAddressFinish = findViewById(R.id.history_address_finish);

		mTimeRide = findViewById(R.id.ride_value);
		mLenght = findViewById(R.id.order_lenght);
		mTimeWait = findViewById(R.id.waiting_value);
		initProgressBar();
	}

	public void payBrainTree() {
		showProgressDialog();
		// The token may still be null if the token request has not succeeded.
		presenter.doInitBraintreeFragment(this, mToken);
	}

	@Override
	public void fillDateTime(String date, String time) {
		historyDate.setText(date);
		historyTime.setText(time);
	}

	@Override
	public void addressList(List<AddressPush> addressList) {
		// The first entry fills the start and the last fills the finish, so a one-element list
		// shows the same place twice; an empty or null list and null entries leave the views
		// unchanged.
		if(addressList != null && addressList.size() > 0) {
			if(addressList.get(0) != null) {
				historyAddressStart.setText(addressList.get(0).placeConstructor(AddressPush.Place.POINT));
			}

			if(addressList.get(addressList.size()-1) != null) {
				historyAddressFinish.setText(addressList.get(addressList.size()-1).placeConstructor(AddressPush.Place.POINT));
			}
		}
	}

	@Override
	public void time(Spanned... value) {
		// Needs at least two values: index 0 is ride time and index 1 waiting time.
		mTimeRide.setText(value[0], TextView.BufferType.SPANNABLE);
		mTimeWait.setText(value[1], TextView.BufferType.SPANNABLE);
	}

	@Override
	public void lengthArrival(Spanned text) {
		mLenght.setText(text, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void showProgressDialog() {
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	@Override
	public void hideProgressDialog() {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// The button is enabled even when no dialog was showing, so each error path that calls
		// this makes the button tappable again.
		findViewById(R.id.btnAction).setEnabled(true);
	}

	@Override
	public void totalPrice(Spanned text) {
		((TextView) findViewById(R.id.pay_taxi)).setText(text, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void paySuccessNotice() {
		// Stopping the presenter's checker is the only action taken on success here; navigation is
		// left to the caller.
		presenter.doStopChecker();
	}

	@Override
	public void showEvaluateDriver(int id) {
		// The map screen is the default target; with mShowEvaluate it becomes EvaluateActivity
		// with the order id. The flags start it in a new task and clear the current one, removing
		// this activity from the back stack.
		Intent showEvaluateDriver = new Intent(getBaseContext(), MapAddressPickUp.class);
		if (mShowEvaluate) {
			showEvaluateDriver = new Intent(getBaseContext(), EvaluateActivity.class);
			showEvaluateDriver.putExtra("evaluate_order_id", id);
		}

		showEvaluateDriver.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(showEvaluateDriver);
	}

	private void initPaymentToken(final Bundle savedInstanceState, final int idPaymentSys) {
		new PaymentsToken(new PaymentsToken.OnPaymentTokenListener() {
			@Override
			public void onSuccess(String token) {
				// Only ids 1 and 4 use the token and hide the dialog.
				switch (idPaymentSys) {
					case 1:
						mToken = token;
						hideProgressDialog();
						break;

					case 4:
						mPaystackHelper = new PaystackHelper(PaymentActivity.this, token);
						hideProgressDialog();
						break;
				}
			}

			@Override
			public void onError(ServerFails error) {
				// Only the dialog is dismissed; the button is left to the delayed enable from
				// onCreate.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	private void initPayStripe(Bundle savedInstanceState, String token) {
		// Builds the Stripe helper for the order; onInitialize hides the dialog, and onError shows
		// the error's message only when it is non-empty.
		mStripeHelper = new StripeHelper().onInit(
				this,
				token,
				mOrder.getIdOrder(),
				savedInstanceState,
				new StripeHelper.OnStripeListener() {
					@Override
					public void onInitialize() {
						hideProgressDialog();
					}

					@Override
					public void onError(Exception error) {
						if (error != null && !error.getMessage().isEmpty()) {
							Toasty.error(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
						}

						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				});
	}

	/**
	 * Checks for a Rivhit card: onCheck blocks the screen, onSuccess pays with PayOrder, and
	 * onCardEmpty opens ViewPayCard under code 777 with the Rivhit parameter and order id. A
	 * PayOrder success hides the dialog, stops the checker and goes on to rating or the map; onWeb
	 * does nothing.
	 */
	private void initPayHebrew() {
		new RivhitCardAvailable(new RivhitCardAvailable.OnCardAvailableListener() {
			@Override
			public void onCheck() {
				showProgressDialog();
				findViewById(R.id.btnAction).setEnabled(false);
			}

			@Override
			public void onSuccess() {
				new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
					@Override
					public void onSuccess(boolean isOnline) {
						hideProgressDialog();
						paySuccessNotice();
						showEvaluateDriver(mOrder.getIdOrder());

					}

					@Override
					public void onError(ServerFails error) {
						error.show(getBaseContext());
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}

					@Override
					public void onWeb(final String url) {
					}
				});
			}

			@Override
			public void onCardEmpty(RivhitCustomParameter parameter) {
				hideProgressDialog();
				startActivityForResult(
						new Intent(PaymentActivity.this, ViewPayCard.class)
								.putExtra("THIS_IS_OUR_RIVHIT_REQ", parameter)
								.putExtra(ViewPayCard.EXTRA_ORDER, mOrder.getIdOrder()),
						777
				);
			}

			@Override
			public void onError(ServerFails error) {
				hideProgressDialog();
				findViewById(R.id.btnAction).setEnabled(true);
				error.show(getBaseContext());
			}
		});
	}

	@Override
	public void onMenuItemClick(View view, final int position, MenuItem menuItem) {
		// Making a card default runs at once, while deletion waits for confirmation; position is
		// captured when the menu is clicked and used when OK is tapped.
		switch (menuItem.getItemId()) {
			case R.id.menu_default:
				setCardManage(mAdapter.getItem(position), QueryCardMenage.Action.DEFAULT, mAdapter);
				break;

			case R.id.menu_delete:
				new AlertDialog.Builder(this).setMessage(R.string.payment_card_will_be_deleted)
						.setTitle(R.string.remove_card)
						.setCancelable(true)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setCardManage(mAdapter.getItem(position), QueryCardMenage.Action.DELETE, mAdapter);
							}
						})
						.create()
						.show();
				break;
		}
	}

	/**
	 * On success DEFAULT stores the card's number as the default card, DELETE of the default card
	 * leaves none, and the list is reloaded.
	 */
	private void setCardManage(final Cards card, QueryCardMenage.Action action, final RecyclerCardsListAdapter adapter) {
		new QueryCardMenage(
				new Options(TaxiService.getInstance(), Customer.getInstance()),
				card.getId(),
				action,
				new QueryCardMenage.OnWfpSetDefaultListener() {
					@Override
					public void onSuccess() {
						if (action == QueryCardMenage.Action.DEFAULT)
							TaxiService.getInstance().setCard_default(card.getCardNumber());
						else if (card.getCardNumber().equals(TaxiService.getInstance().getCard_default()))
							TaxiService.getInstance().setCard_default("0");
						// The list is reloaded after either action so it shows the server's new
						// state.
						getRequestCards(adapter);
					}

					@Override
					public void onError(Exception error) {
						Toasty.error(getApplicationContext(), error.getMessage()).show();
					}
				}
		);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onClick(View v){

	}
}
