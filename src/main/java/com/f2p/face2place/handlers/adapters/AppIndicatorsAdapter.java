/*
 * Shows a list of status indicators in a RecyclerView, one card per indicator, and turns a tap on
 * a card into a dialog chosen by the indicator's action string. Callers replace the whole list
 * through setItems or empty it with clearItems, and each call redraws every row. Binding sets the
 * title, font size and card opacity, then attaches a click handler whose switch maps actions to
 * permission requests, system settings screens, a support web view, a server-supplied button alert
 * or a plain text alert. Every dialog and permission request is hosted by the activity in
 * DelegateControllers.tabController, so that field must be set before a card is tapped.
 */
package com.f2p.face2place.handlers.adapters;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.handlers.jsonformats.GetMapIndicator;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AlertMultiButtonsManager;
import com.f2p.face2place.managers.system.AppIndicatorsManager;
import com.f2p.face2place.managers.system.URLManager;
import com.google.android.material.card.MaterialCardView;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.vanniktech.emoji.EmojiTextView;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.util.ArrayList;
import java.util.List;

public class AppIndicatorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * The only view type; getItemViewType returns it for every position, so onCreateViewHolder
	 * always inflates an ItemViewHolder and never returns its initial null.
	 */
	private static final int TYPE_ITEM = 0;
	/**
	 * Owned by the adapter: setItems copies entries into this list, so later changes to the
	 * caller's list do not show until setItems is called again.
	 */
	private List<AppIndicatorsManager.AppIndicator> indicatorsList = new ArrayList<>();
	
	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		
		if (viewType == TYPE_ITEM) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.app_indicator, parent, false);
			holder = new ItemViewHolder(view);
		}
		
		return holder;
	}
	
	@Override
	public int getItemViewType(int position) {
		return TYPE_ITEM;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// The instanceof guard lets the adapter stay typed on the generic ViewHolder while only
		// ItemViewHolder rows are ever bound.
		if (holder instanceof ItemViewHolder) {
			((ItemViewHolder) holder).bind(indicatorsList.get(position));
		}
	}
	
	@Override
	public int getItemCount() {
		return indicatorsList.size();
	}
	
	
	/**
	 * Replaces rather than appends, then redraws all rows since no per-item diff is computed; a
	 * null list throws from addAll after the old items have already been cleared.
	 */
	public void setItems(List<AppIndicatorsManager.AppIndicator> list) {
		indicatorsList.clear();
		indicatorsList.addAll(list);
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the list so getItemCount returns 0 and the RecyclerView shows no cards.
	 */
	public void clearItems() {
		indicatorsList.clear();
		notifyDataSetChanged();
	}
	
	
	/**
	 * Holds the text and card views of one app_indicator row so bind can update them on recycling
	 * without repeated findViewById lookups.
	 */
	class ItemViewHolder extends RecyclerView.ViewHolder {
		private EmojiTextView text;
		private MaterialCardView card;
		
		ItemViewHolder(View itemView) {
			super(itemView);
			
			text = itemView.findViewById(R.id.text);
			card = itemView.findViewById(R.id.card);
		}
		
		void bind(final AppIndicatorsManager.AppIndicator indicator) {
			text.setText(indicator.getTitle());
			// The overflow label "+99" is drawn at 10sp and any other title, such as "5", at 12sp;
			// the size is reset on every bind because recycled views keep the previous value.
			if (indicator.getTitle().equals("+99")) {
				text.setTextSize(10);
			} else {
				text.setTextSize(12);
			}
			
			
			// getOpacity returns a boxed number, so a null opacity throws here while binding.
			card.setAlpha(indicator.getOpacity().floatValue());
			
			
			// A new listener replaces the old one on each bind, so a recycled row always acts on
			// the indicator it currently shows.
			itemView.setOnClickListener(v -> {
				// A null action skips the switch and shows a plain alert built from the
				// indicator's text and subtext.
				if (indicator.getAction() != null) {
					switch (indicator.getAction()) {
						
						
						// Asks the system to exempt the app from battery optimisation; the
						// settings request is sent only when the app is not already exempt,
						// otherwise the positive button just closes the dialog.
						case "Background":
							new IOSDialog.Builder(DelegateControllers.tabController)
									.message("Для корректной работы всех функций MeetSpot, приложению требуется доступ к фоновому режиму.\nПожалуйста, разрешите приложению запуск в фоновом режиме")
									.cancelable(false)
									.positiveButtonText("Запросить")
									.negativeButtonText("Закрыть")
									.positiveClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
											
											Intent intent = new Intent();
											String packageName = DelegateControllers.tabController.getPackageName();
											PowerManager pm = (PowerManager) DelegateControllers.tabController.getSystemService(Context.POWER_SERVICE);
											if (!pm.isIgnoringBatteryOptimizations(packageName)) {
												intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
												intent.setData(Uri.parse("package:" + packageName));
												DelegateControllers.tabController.startActivity(intent);
											}
										}
									})
									.negativeClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
										}
									})
									.build()
									.show();
							break;
						
						
						
						
						// RxPermissions emits true only when both fine and coarse location are
						// granted; on API 29 and up background location is asked next, and prepare
						// runs whatever that answer is, since granted_ is ignored.
						case "Location":
							new IOSDialog.Builder(DelegateControllers.tabController)
									.title("Геопозиция запрещена")
									.message("Для корректной работы, приложению требуется доступ к геопозиции.\nПожалуйста, разрешите приложению использовать геопозицию")
									.cancelable(false)
									.positiveButtonText("Запросить")
									.negativeButtonText("Закрыть")
									.positiveClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
											
											RxPermissions rxPermissions = new RxPermissions(DelegateControllers.tabController);
											rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(granted -> {
												if (granted) {
													if (Build.VERSION.SDK_INT >= 29)
														rxPermissions.request(Manifest.permission.ACCESS_BACKGROUND_LOCATION).subscribe(granted_ -> LocationManager.getInstance().prepare());
													else
														LocationManager.getInstance().prepare();
												}
											});
										}
									})
									.negativeClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
										}
									})
									.build()
									.show();
							break;
						
						
						// Same permission flow as the Location case, with a different title and
						// message.
						case "ReducedAccuracy": {
							new IOSDialog.Builder(DelegateControllers.tabController)
									.title("Но это не точно \uD83E\uDD14")
									.message("С помощью точной геопозиции приложение подбирает места и события, которые находятся в паре метров от вас.\n\nВы можете не включать точную геопозицию, но тогда, вы будете получать не точные данные о геолокации друзей, событий и объектов вокруг вас, помните об этом.")
									.cancelable(false)
									.positiveButtonText("Запросить")
									.negativeButtonText("Закрыть")
									.positiveClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
											
											RxPermissions rxPermissions = new RxPermissions(DelegateControllers.tabController);
											rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(granted -> {
												if (granted) {
													if (Build.VERSION.SDK_INT >= 29)
														rxPermissions.request(Manifest.permission.ACCESS_BACKGROUND_LOCATION).subscribe(granted_ -> LocationManager.getInstance().prepare());
													else
														LocationManager.getInstance().prepare();
												}
											});
										}
									})
									.negativeClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
										}
									})
									.build()
									.show();
							break;
						}
						
						case "TelephoneLocation":
							new IOSDialog.Builder(DelegateControllers.tabController)
									.title("Геопозиция телефона отключена")
									.message("Для корректной работы приложения, требуется включить доступ к геопозиции в телефоне")
									.cancelable(false)
									.positiveButtonText("Запросить")
									.negativeButtonText("Закрыть")
									.positiveClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
											
											// The flag is cleared on the singleton before prepare
											// is called again, so prepare runs with it already
											// false.
											LocationManager.getInstance().isTelephoneDenied = false;
											LocationManager.getInstance().prepare();
										}
									})
									.negativeClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
										}
									})
									.build()
									.show();
							break;
						
						
						case "TelephoneUnavailable":
							new IOSDialog.Builder(DelegateControllers.tabController)
									.title("Настройки местоположения запрещены")
									.message("Для корректной работы приложения, требуется включить доступ к геопозиции в настройках телефона")
									.cancelable(false)
									.positiveButtonText("Открыть")
									.negativeButtonText("Закрыть")
									.positiveClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
											// Opens the system location source settings; nothing
											// here checks whether the user turns location on.
											DelegateControllers.tabController.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
										}
									})
									.negativeClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
										}
									})
									.build()
									.show();
							break;
						
						// The message is read from LocationManager's error_text at tap time, so it
						// reflects the latest stored error.
						case "LocationCustomError":
							new IOSDialog.Builder(DelegateControllers.tabController)
									.message(LocationManager.getInstance().error_text)
									.cancelable(false)
									.positiveButtonText("Поддержка")
									.negativeButtonText("Закрыть")
									.positiveClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
											
											
											
											// The support URL is the website base plus
											// "/support?key=" and the profile web key; it is both
											// stored on the fragment and passed to push.
											WebViewChatFragment webViewChatFragment = new WebViewChatFragment();
											webViewChatFragment.link = Connection.getInstance().getWebSite() + "/support?key=" + ProfileManager.getWebKey();
											
											DelegateControllers.tabController.push(webViewChatFragment, Connection.getInstance().getWebSite() + "/support?key=" + ProfileManager.getWebKey());
										}
									})
									.negativeClickListener(new IOSDialog.Listener() {
										@Override
										public void onClick(@NonNull IOSDialog dialog) {
											dialog.dismiss();
										}
									})
									.build()
									.show();
							break;
						
						
						// Delegated to nds_handler, which may re-enter itself after each
						// permission grant.
						case "NDS": {
							nds_handler();
							break;
						}
						
						
						
						case "server_status":
							// A dark, non-cancelable alert with two actions; the second has an
							// empty handler, so it only closes the dialog.
							AlertView alert = new AlertView(indicator.getText(), indicator.getSubText(), AlertStyle.DIALOG);
							alert.setTheme(AlertTheme.DARK);
							alert.setCancelable(false);
							
							alert.addAction(new AlertAction("Узнать статус работы", AlertActionStyle.DEFAULT, action -> URLManager.open("https://status.service.example", "_app")));
							
							alert.addAction(new AlertAction("Закрыть", AlertActionStyle.DEFAULT, action -> {
							}));
							
							alert.show(DelegateControllers.tabController);
							break;
						
						case "server":
							// Finds the first server indicator whose title equals this indicator's
							// text and has at least one button; buttons missing a type or text are
							// dropped, and the return leaves the click lambda so the plain alert
							// below is not shown.
							for (GetMapIndicator indicator_ : AppIndicatorsManager.serverIndicators) {
								if (indicator_.getTitle().equals(indicator.getText()) && indicator_.getButtons() != null && indicator_.getButtons().size() > 0) {
									ArrayList<AlertMultiButtonsManager.AlertButton> arrayList = new ArrayList<>();
									
									for (GetMapIndicator.GetMapIndicatorButtons button : indicator_.getButtons()) {
										if (button.getType() != null && button.getText() != null) {
											arrayList.add(new AlertMultiButtonsManager.AlertButton(button.getType(), button.getText(), button.getLink(), button.getData(), button.getFrame()));
										}
									}
									
									
									AlertMultiButtonsManager.show(indicator.getText(), indicator.getSubText(), arrayList);
									return;
								}
							}
							
							
							// Reached when no server indicator matches or none has buttons.
							Components.alert(DelegateControllers.tabController, indicator.getText(), indicator.getSubText());
							break;
						
						default:
							Components.alert(DelegateControllers.tabController, indicator.getText(), indicator.getSubText());
							break;
					}
				} else
					Components.alert(DelegateControllers.tabController, indicator.getText(), indicator.getSubText());
			});
		}
		
		
		/**
		 * Walks a chain of checks, stopping at the first that fails: Bluetooth scan permission on
		 * API 31 and up, then coarse location, then Bluetooth and Wi-Fi being switched on. A
		 * denied permission ends the chain silently, while a grant re-runs the whole method from
		 * the top.
		 */
		void nds_handler() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// Checked against the application context, while the request below needs the
				// activity that RxPermissions attaches to.
				boolean permission = ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
				
				if (!permission) {
					RxPermissions rxPermissions = new RxPermissions(DelegateControllers.tabController);
					rxPermissions.request(Manifest.permission.BLUETOOTH_SCAN).subscribe(granted -> {
						if (granted) {
							nds_handler();
						}
					});
					
					return;
				}
			}
			
			
			// Coarse location is checked on every API level, after the Bluetooth scan step has
			// passed or been skipped.
			boolean permission = ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			
			if (!permission) {
				new IOSDialog.Builder(DelegateControllers.tabController)
						.title("Геопозиция запрещена")
						.message("Для корректной работы, приложению требуется доступ к геопозиции.\nПожалуйста, разрешите приложению использовать геопозицию")
						.cancelable(false)
						.positiveButtonText("Запросить")
						.negativeButtonText("Закрыть")
						.positiveClickListener(new IOSDialog.Listener() {
							@Override
							public void onClick(@NonNull IOSDialog dialog) {
								dialog.dismiss();
								
								RxPermissions rxPermissions = new RxPermissions(DelegateControllers.tabController);
								rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(granted -> {
									if (granted) {
										// On API 29 and up the recursive call waits for the
										// background-location answer and comes after prepare; on
										// older versions it comes before prepare, and in both
										// cases it now passes the location check.
										if (Build.VERSION.SDK_INT >= 29)
											rxPermissions.request(Manifest.permission.ACCESS_BACKGROUND_LOCATION).subscribe(granted_ -> {
												LocationManager.getInstance().prepare();
												nds_handler();
											});
										else {
											nds_handler();
											
											LocationManager.getInstance().prepare();
										}
									}
								});
							}
						})
						.negativeClickListener(new IOSDialog.Listener() {
							@Override
							public void onClick(@NonNull IOSDialog dialog) {
								dialog.dismiss();
							}
						})
						.build()
						.show();
				
				return;
			}
			
			
			
			// getDefaultAdapter returns null on a device without Bluetooth, which gets its own
			// alert below.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled())
					Components.alert(DelegateControllers.tabController, "Повышенная точность определения локации", "Для максимальной точности, необходимо включить Bluetooth");
				else {
					// Wi-Fi is checked only when Bluetooth is on, so at most one alert is shown
					// per call, and none when both radios are enabled.
					WifiManager wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
					
					if (!wifiManager.isWifiEnabled())
						Components.alert(DelegateControllers.tabController, "Повышенная точность определения локации", "Для максимальной точности, необходимо включить Wi-FI");
				}
			} else
				Components.alert(DelegateControllers.tabController, "Повышенная точность определения локации", "Bluetooth не обнаружен");
		}
	}
}
