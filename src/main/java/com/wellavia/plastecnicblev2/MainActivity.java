package com.wellavia.plastecnicblev2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *
 * Clase  MainActivity  . En ella se  implementa un ViewPager 
 *         con formato de solapas, para la vista en tres modos,
 *         tambien se  muestra toda la información recibida en los
 *         lectores de pesa por Bluetooth.
 *         
 * Atención:   Esta clase usa el servicio que esta incluido en
 *             la clase BLE_Service
 */
public class MainActivity extends FragmentActivity  {
	
	private final static String TAG = MainActivity.class.getSimpleName();
	
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
	
	
	ViewPager mViewPager;            //para el  viewpager
	private vpAdapter mivpAdapter;   // para el  viewpager
	StringBuffer mStringBufferRec;   // para los datos recibidos

	private BLE_Service mBluetoothLeService;
	private String mDeviceName;
	private String mDeviceAddress;
	private boolean mConnected = false;
	private Map<UUID, BluetoothGattCharacteristic> map = new HashMap<UUID, BluetoothGattCharacteristic>();
	
	private TextView mNumVehVista1;               //numero de vehiculo vista1
	private TextView mNumVehVista2;               //numero de vehiculo vista2
	private TextView mPesABorVista1;              // PESAJE A BORDO vista1
	private TextView mPesABorVista2;              // PESAJE A BORDO vista2
	
	private TextView  mPesoE1,mPesoMaxE1,mPesoDifE1,mPesoNeto1;  //  MostroPesoE1
	private TextView  mPesoE2,mPesoMaxE2,mPesoDifE2,mPesoNeto2;  //  MostroPesoE2
	private TextView mPesoMaxBRU,mPesoBruto,mPesoDifBRU,mPesoTara;//  MostroPesoBruto
	private RadioButton mIndRec1,mIndRec2;
	
	private ProgressBar mProgBar_E1,mProgBar_E2,mProgBar_Bruto;  //progress bar E1,E2,Bruto
	
	private ToggleButton mToggButt;               //boton de on off sonido
	private Button mbtaj_bruto;
	private Button mbtaj_nombreVeh;
	
	private int vista_act = 0;       //para la id de la vista actual
	private int id_dialog=0;         // id para el dialogo de pesos ajustables
	/**
	 * Index into nombreVehiculo, 0 to 7. It is overwritten by each version 2 frame.
	 */
	private int int_num_vehi=1;      //codigo para el numero de vehiculo 0...7
	private int PesoMax_E1 =0;       // cantidad de peso MAX   del Eje 1
	private String strMaxE1="";      // cantidad de peso MAX   del Eje 1 en string
	private int PesoMax_E2 =0;       // cantidad de peso MAX   del Eje 2
	private String strMaxE2="";      // cantidad de peso MAX   del Eje 2 en string
	private int PesoMax_BRU =0;      // cantidad de peso MAX   de peso BRUTO
	private String strMaxBRU="";     // cantidad de peso MAX   de peso BRUTO en string
	
	private boolean sonido_est = true;  //para el estado del sonido, si va a sonar o no
	
	private SoundPool msoundPool;
	int misonidoId = -1;
	static final int PAUSA_SON=4;
	/**
	 * Countdown that spaces the alarm to once every PAUSA_SON over-max frames.
	 */
	int timeson = PAUSA_SON;   //tiempo para repetir el sonido alarma de pesomax
	
	/**
	 * Set by frame length in displayData: 15 characters gives 1, 20 gives 2.
	 */
	private int Version_lector = 0; //para conocer que version de lector estamos utilizando
	                                // 0: no se conoce, 1: sin reconocimiento de vehiculo, 2.- si se tiene para reconocimiento de vehiculo
	
	private String[] nombreVehiculo = new String [8];
	private String nomVehiculoSend ="";   // para enviar al correo el nombre del vehiculo
	

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);		
        getActionBar().setTitle(mDeviceName);           
		getActionBar().setDisplayHomeAsUpEnabled(true);
       
		
		mViewPager = findViewById(R.id.wiewpager);
        // A limit above the three pages keeps every page alive. The views captured by setupVistas
        // then stay attached while the user swipes.
        mViewPager.setOffscreenPageLimit(4); //ver poner mayor
        mivpAdapter = new vpAdapter ();
        mViewPager.setAdapter(mivpAdapter); 
        
    
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// displayData uses this index to choose which page to update.
				vista_act=position;				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});  
        
        

		Intent gattServiceIntent = new Intent(this, BLE_Service.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);        
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();		
	
	}	
	
	
	
    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts are received only between onResume and onPause. Frames arriving while the
        // activity is paused are not shown.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mBluetoothLeService != null) {
			// On first start the service is not bound yet, so the first connect happens in
			// onServiceConnected; this path reconnects on later resumes.
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        if (msoundPool != null){ msoundPool.release(); }
    }
    
    
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gatt_services, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  // aqui se seleccionan las cosas cuando se toca el menu alla arriba
		 switch(item.getItemId()) {
		case R.id.menu_connect:
			mBluetoothLeService.connect(mDeviceAddress);
			return true;
		 		
		case R.id.menu_disconnect:
			mBluetoothLeService.disconnect();
			return true;   
			
		case android.R.id.home:
			onBackPressed();
			return true;
				
		}
		return super.onOptionsItemSelected(item);
			
	}  	
	
		
	
	 /**
	  * The TX characteristic is kept in map by UUID for SendData. Enabling notification on RX is
	  * what makes incoming data arrive as ACTION_DATA_AVAILABLE broadcasts.
	  */
	 private void getGattService(BluetoothGattService gattService) {
			if (gattService == null)
				return;
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BLE_Service.UUID_BLE_SHIELD_TX);
			map.put(characteristic.getUuid(), characteristic);	
			
			BluetoothGattCharacteristic characteristicRx = gattService.getCharacteristic(BLE_Service.UUID_BLE_SHIELD_RX);
			mBluetoothLeService.setCharacteristicNotification(characteristicRx, true);
			mBluetoothLeService.readCharacteristic(characteristicRx);
		}
	 
	 
	    private final ServiceConnection mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBluetoothLeService = ((BLE_Service.LocalBinder) service).getService();
				if (!mBluetoothLeService.initialize())
				{
					Log.e(TAG, "Unable to initialize Bluetooth");
					// finish() does not return from this method, so connect is still called after
					// a failed initialize.
					finish();
				}
				// Automatically connects to the device upon successful start-up initialization.
				mBluetoothLeService.connect(mDeviceAddress);
			}
			
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService = null;
			}
	    	
		};
	    	
		
		private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// These action strings must match both makeGattUpdateIntentFilter and the strings
				// BLE_Service broadcasts; otherwise the branch is never reached.
				final String action = intent.getAction();
				// Status received when connected to GATT Server
				if ("ACTION_GATT_CONNECTED".equals(action))
				{
					mConnected = true;
					invalidateOptionsMenu();
				}
				else if ("ACTION_GATT_DISCONNECTED".equals(action))
				// Status received when disconnected to GATT Server
				{
					mConnected = false;
					invalidateOptionsMenu();
				}
				else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action))
				// Status received when GATT Server has been found
					getGattService(mBluetoothLeService.getSupportedGattService());
				else if ("ACTION_DATA_AVAILABLE".equals(action))
				// Data received from GATT
					displayData(intent.getByteArrayExtra("EXTRA_DATA"));
			}
		};

		
		private static IntentFilter makeGattUpdateIntentFilter() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ACTION_GATT_CONNECTED");
			intentFilter.addAction("ACTION_GATT_DISCONNECTED");
			intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
			intentFilter.addAction("ACTION_DATA_AVAILABLE");
			return intentFilter;
		}
		
		 private void displayData(byte[] byteArray) {
		    	if (byteArray != null) {
		    		String valor1 = new String(byteArray);	            
		    		mStringBufferRec.append(valor1);			
					// Chunks are accumulated until the last character of the whole buffer is '\n'.
					// A chunk with a newline in the middle but more bytes after it leaves the
					// buffer waiting for a later chunk that ends in '\n'.
					final int ultimo = mStringBufferRec.length() -1;
					// Compruebo si el mensaje esta completo moviendome al final a ver si hay un fin de linea '\n'
					
					if (ultimo >= 0 && mStringBufferRec.charAt(ultimo)=='\n') {
					
							String valor= mStringBufferRec.toString();  //valor recibido
							// The buffer is emptied before the frame is checked. A frame of any
							// length other than 15 or 20 is therefore dropped, and the next frame
							// starts clean.
							mStringBufferRec.delete(0,mStringBufferRec.length());
							
							// aqui se busca la posicion de dos caracteres para lograr 
							// sacar menos caracteres
							int in_ini = valor.indexOf('>');  // codigo de inicio
							int in_fin = valor.indexOf('<');  // codigo de final
							
							
							
					// This is the count of characters strictly between '>' and '<'. For '>' at
					// index 0 and '<' at index 16 it gives 16-0-1 = 15, a version 1 frame. For '<'
					// at index 21 it gives 20, a version 2 frame. If either marker is missing,
					// indexOf returns -1 and the count will not normally land on 15 or 20.
					int int_cuan_rece0 = in_fin-in_ini-1;   // cuantos caracteres me llegaron
							
					//int_cuan_rece0 =  (in_fin-in_ini-1=cuantos caracteres en el medio entre <>)
					// si esos caracteres son 15 , entonces es la version1		
					if (int_cuan_rece0 == 15){
						//eje1=5, eje2=5, bru=5
						//version 1 NO trae nombre de vehiculo
						Version_lector = 1;
						mbtaj_bruto.setVisibility(View.VISIBLE);
						in_ini++;						
						char[] charbuffRece1 = new char[int_cuan_rece0];    //creo vector char dependiendo del tam de bytes
						valor.getChars(in_ini, in_fin,charbuffRece1, 0);
					    valor= String.valueOf(charbuffRece1);  // lo paso a string
						if (!campoValido(valor,0,5) || !campoValido(valor,5,10) || !campoValido(valor,10,15)) {
							Log.w(TAG, "Trama con formato incorrecto: " + valor);
							return;
						}
						
						// Each weight field is 5 characters. With no '-', the first character is a
						// placeholder and is dropped. A "0" is then appended, so the value shown
						// and parsed is ten times the digits sent. "01234" becomes "12340";
						// "-1234" keeps its sign and becomes "-12340". campoValido applies the
						// same transform, so the two must change together.
						String Str_Eje1 = valor.substring(0,5)+"0";  //probar
						//en el lector esta puesto un 0 en el primer caracter de  los 4 del peso para Eje1
						if ((Str_Eje1.indexOf("-"))==-1){
					         //si no hay un menos "-" el caracter[0] es el "0"	
							Str_Eje1= valor.substring(1,5)+"0";
						}
						
						String Str_Eje2 = valor.substring(5,10)+"0";   //probar
						//en el lector esta puesto un 0 en el primer caracter de  los 4 del peso para Eje2
						if ((Str_Eje2.indexOf("-"))==-1){
					         //si no hay un menos "-" el caracter[0] es el "0"	
							Str_Eje2= valor.substring(6,10)+"0";
						}
						
						String Str_bruto = valor.substring(10,15)+"0";  //probar
						if ((Str_bruto.indexOf("-"))==-1){
							Str_bruto= valor.substring(11,15)+"0";
						}										
						
						//paso los  String a enteros para realizar sumas y restas
						int pesoE1 = Integer.parseInt(Str_Eje1);
						int pesoE2 = Integer.parseInt(Str_Eje2);
						int pesoNeto = pesoE1+pesoE2;
						
						int pesoBruto = Integer.parseInt(Str_bruto);
						// Tara is bruto minus the sum of both axles. With E1 12340, E2 15000 and
						// bruto 41500: neto 27340, tara 14160.
						int pesoTara = pesoBruto-pesoNeto;
						
						int pesoDifE1 = PesoMax_E1 - pesoE1;
						int pesoDifE2 = PesoMax_E2 - pesoE2;
						// A negative difference means the reading is over its maximum. With
						// PesoMax_BRU 41000 and bruto 41500 the difference is -500, which shows
						// red and triggers the alarm.
						int pesoDifBruto = PesoMax_BRU - pesoBruto;
						
						//vuelvo a convertir en string los datos de dif pesos
						java.text.NumberFormat formatoPeso = new  java.text.DecimalFormat("00000");
						// The "00000" pattern pads to at least five digits, so 980 becomes "00980"
						// and -500 becomes "-00500".
						String Str_Neto = formatoPeso.format(pesoNeto);
						String Str_DifE1 = formatoPeso.format(pesoDifE1);
						String Str_DifE2 = formatoPeso.format(pesoDifE2);
						String Str_DifBRU = formatoPeso.format(pesoDifBruto);	
						String Str_Tara = formatoPeso.format(pesoTara);   //peso tara 
						
						if (sonido_est){
							
							 // The alarm plays only while sound is enabled and bruto is over its
							 // maximum. It plays once every PAUSA_SON frames: timeson runs
							 // 4→3→2→1→0, resets to 4, and the sound plays whenever it is 4.
							 // Over-max frames 1, 5, 9… sound.
							 if (pesoDifBruto<0){
								 //si hizo pesomax
								 if (timeson==PAUSA_SON) {
									 // Stays -1 when the asset failed to open in setupVistas; in
									 // that case the alarm is silent.
									 if (misonidoId != -1){
									    msoundPool.play(misonidoId, 1.0f, 1.0f, 0, 0, 1.0f);
									 }
								}
								 timeson-- ; //decrementa hasta 0 para que vuelva a PAUSA_SON
								 if (timeson==0){
									 timeson=PAUSA_SON;
								 }
							 } else {
								 // Resetting here makes the first frame of a new overload play at
								 // once.
								 timeson=PAUSA_SON;
							 }
						}					
								
						
						// Only the page currently shown is refreshed. Page 2 receives no data, and
						// a page reflects the latest frame only after it becomes current.
						if (vista_act ==0){
							// aqui actuliza los datos de la vista_actual=1
							mPesoE1.setText(Str_Eje1);
							mPesoE2.setText(Str_Eje2);
							mPesoNeto1.setText(Str_Neto);    //peso neto
							mPesoDifE1.setText(Str_DifE1); //peso diferencia 1
							mPesoDifE2.setText(Str_DifE2); //peso diferencia 2
							
							
							// Toggling the radio button on each frame makes it blink as a receive
							// indicator.
							if (mIndRec1.isChecked()){
								//si el  R1 se encontraba chequeado
								mIndRec1.setChecked(false);  //Lo pongo falso
							} else {
								mIndRec1.setChecked(true);   //si no se escucha como parpadea 
							}
							
							
							// ProgressBar clamps progress to its range. Its maximum is set to the
							// stored limit in finishUpdate, so the bar is full at the limit.
							mProgBar_E1.setProgress(pesoE1);
							mProgBar_E2.setProgress(pesoE2);
							//difer_color cambia el color del peso diferencia segun el valor de la diferencia
							difer_color(mPesoDifE1,pesoDifE1);
							// difer_color shows green above 2000, orange from 1 to 2000 and red at
							// 0 or below. A difference of 2500 is green, 1500 orange and 0 red.
							difer_color(mPesoDifE2,pesoDifE2);
						}
						
						if (vista_act ==1){
							// aqui actuliza los datos de la vista_actual=2
							mPesoTara.setText(Str_Tara);  //peso tara
							
							mPesoNeto2.setText(Str_Neto);  //peso neto
							mPesoBruto.setText(Str_bruto);   //peso bruto
							mPesoDifBRU.setText(Str_DifBRU); //peso diferencia
							
							if (mIndRec2.isChecked()){
								mIndRec2.setChecked(false);  
							} else {
								mIndRec2.setChecked(true);   //si no se escucha como parpadea 
							}
							
							mProgBar_Bruto.setProgress(pesoBruto);							
							mPesoMaxBRU.setText(strMaxBRU);  // peso max  de bruto
							difer_color(mPesoDifBRU,pesoDifBruto);
						}
						
					
						
						
						
						
					}
							
					
							 // si son 20, la versión 2  tiene reconocimiento del vehiculo.			    		         
					if (int_cuan_rece0 == 20){
						
						//eje1=5, eje2=5, bru=5,  n vehiculo=1, bascula=4
						Version_lector = 2;
						// The adjustment buttons only become visible once a valid-length frame has
						// been recognised.
						mbtaj_bruto.setVisibility(View.VISIBLE);	 //que muestre los botones de ajustar pesos
						mbtaj_nombreVeh.setVisibility(View.VISIBLE);    //mostrar botón de ajuste del vehiculo
						
						char[] charbuffRece2 = new char[int_cuan_rece0];   
					    valor.getChars(in_ini+1, in_fin,charbuffRece2, 0);
					    valor= String.valueOf(charbuffRece2);  // lo paso a string
						// Version 2 layout inside the markers: 0-5 E1, 5-10 E2, 10-15 bruto, 15
						// vehicle digit, 16-20 scale field. The vehicle digit must be '0' up to
						// one below nombreVehiculo.length. That keeps the index used at
						// nombreVehiculo[n_vehiculo] in range.
						char c_vehiculo = valor.charAt(15);
						if (!campoValido(valor,0,5) || !campoValido(valor,5,10) || !campoValido(valor,10,15)
								|| c_vehiculo < '0' || c_vehiculo >= '0' + nombreVehiculo.length) {
							Log.w(TAG, "Trama con formato incorrecto: " + valor);
							return;
						}
						
						String Str_Eje1 = valor.substring(0,5)+"0";  //probar
						//en el lector esta puesto un 0 en el primer caracter de  los 4 del peso para Eje1
						if ((Str_Eje1.indexOf("-"))==-1){
					         //si no hay un menos "-" el caracter[0] es el "0"	
							Str_Eje1= valor.substring(1,5)+"0";
						}
						
						String Str_Eje2 = valor.substring(5,10)+"0";   //probar
						//en el lector esta puesto un 0 en el primer caracter de  los 4 del peso para Eje2
						if ((Str_Eje2.indexOf("-"))==-1){
					         //si no hay un menos "-" el caracter[0] es el "0"	
							Str_Eje2= valor.substring(6,10)+"0";
						}
						
						String Str_bruto = valor.substring(10,15)+"0";  //probar
						if ((Str_bruto.indexOf("-"))==-1){
							Str_bruto= valor.substring(11,15)+"0";
						}
						
						//para mostrar el numero de vehiculo selecionado
						String str_nvehiculo = valor.substring(15,16);
						
						
					
						
						//paso los  String a enteros para realizar sumas y restas
						int pesoE1 = Integer.parseInt(Str_Eje1);
						int pesoE2 = Integer.parseInt(Str_Eje2);
						int pesoNeto = pesoE1+pesoE2;
						
						int pesoBruto = Integer.parseInt(Str_bruto);
						int pesoTara = pesoBruto-pesoNeto;
						
						int pesoDifE1 = PesoMax_E1 - pesoE1;
						int pesoDifE2 = PesoMax_E2 - pesoE2;
						int n_vehiculo = Integer.parseInt(str_nvehiculo);
						// Remembers the last vehicle reported, so the vehicle dialog and
						// Fun_AjusteVehiculo act on that slot.
						int_num_vehi =n_vehiculo;
						
						int pesoDifBruto = PesoMax_BRU - pesoBruto;
						
						//vuelvo a convertir en string los datos de dif pesos
						java.text.NumberFormat formatoPeso = new  java.text.DecimalFormat("00000");
                        String Str_Neto = formatoPeso.format(pesoNeto);
						String Str_DifE1 = formatoPeso.format(pesoDifE1);
						String Str_DifE2 = formatoPeso.format(pesoDifE2);
						String Str_DifBRU = formatoPeso.format(pesoDifBruto);	
						String Str_Tara = formatoPeso.format(pesoTara);

						
							
							

						
						if (sonido_est){
							
							 if (pesoDifBruto<0){
								 //si hizo pesomax
								 if (timeson==PAUSA_SON) {
									 if (misonidoId != -1){
									    msoundPool.play(misonidoId, 1.0f, 1.0f, 0, 0, 1.0f);
									 }
								}
								 timeson-- ; //decrementa hasta 0 para que vuelva a PAUSA_SON
								 if (timeson==0){
									 timeson=PAUSA_SON;
								 }
							 } else {
								 timeson=PAUSA_SON;								 
							 }
						}	
						
						if (vista_act ==0){
							// aqui actuliza los datos de la vista_actual=1
							mPesoE1.setText(Str_Eje1);
							mPesoE2.setText(Str_Eje2);
							mPesoNeto1.setText(Str_Neto);    //peso neto
							mPesoDifE1.setText(Str_DifE1); //peso diferencia 1
							mPesoDifE2.setText(Str_DifE2); //peso diferencia 2
							
							
							if (mIndRec1.isChecked()){
								//si el  R1 se encontraba cheqeado
								mIndRec1.setChecked(false);  //Lo pongo falso
							} else {
								mIndRec1.setChecked(true);   //si no se escucha como parpadea 
							}
							
							
							mProgBar_E1.setProgress(pesoE1);
							mProgBar_E2.setProgress(pesoE2);
							difer_color(mPesoDifE1,pesoDifE1);
							difer_color(mPesoDifE2,pesoDifE2);
							
							mNumVehVista1.setVisibility(View.VISIBLE);
							// The number shown is one-based, so slot 0 appears as "1 - " followed
							// by its name. This text is also what mostrar_ubicmail sends.
							nomVehiculoSend =Integer.toString(n_vehiculo+1)+" - "+ nombreVehiculo[n_vehiculo];
							mNumVehVista1.setText(nomVehiculoSend);
							
							mPesABorVista1.setVisibility(View.GONE);			
						}
						
						if (vista_act ==1){
							// aqui actuliza los datos de la vista_actual=2
							mPesoTara.setText(Str_Tara);  //peso tara
							
							mPesoNeto2.setText(Str_Neto);  //peso neto
							mPesoBruto.setText(Str_bruto);   //peso bruto
							mPesoDifBRU.setText(Str_DifBRU); //peso diferencia
							
							if (mIndRec2.isChecked()){
								mIndRec2.setChecked(false);  
							} else {
								mIndRec2.setChecked(true);   //si no se escucha como parpadea 
							}							
							mProgBar_Bruto.setProgress(pesoBruto);							
							mPesoMaxBRU.setText(strMaxBRU);  // peso max  de bruto
							difer_color(mPesoDifBRU,pesoDifBruto);
							
							mNumVehVista2.setVisibility(View.VISIBLE);
							nomVehiculoSend = Integer.toString(n_vehiculo+1)+" - "+ nombreVehiculo[n_vehiculo];
							mNumVehVista2.setText(nomVehiculoSend);
							
							mPesABorVista2.setVisibility(View.GONE);
						}

					}
													
				}
				
		    	}
		    }
		
		 // comprueba que el campo de peso entre ini y fin se pueda convertir a entero
		 private static boolean campoValido(String valor, int ini, int fin) {
			 // This mirrors the field transform in displayData: drop the first character when
			 // there is no '-', then append "0". Returning true means the later Integer.parseInt
			 // on the same field cannot throw. A field such as "0a123" returns false, and the
			 // whole frame is skipped.
			 String campo = valor.substring(ini, fin);
			 if (campo.indexOf('-') == -1) {
				 campo = campo.substring(1);
			 }
			 try {
				 Integer.parseInt(campo + "0");
				 return true;
			 } catch (NumberFormatException e) {
				 return false;
			 }
		 }
		
		 //CAMBIA LOS COLORES PARA LA DIFERENCIA
		 public void difer_color (View view, int diferencia){			 
			 //le ingreso la view para cambiar el color del textview de la dif
			 //le ingreso la diferencia para saber sie es positiva  o negativa
			    if (diferencia>2000){  // para saber si esta en 2000 kilos por 
					//debajo del máximo, aviso con color verde.
					((TextView)view).setTextColor(Color.GREEN);
				}  else if ((diferencia)>0){
					((TextView)view).setTextColor(0xFFFF9900);
					// cerca del valor máximo, aviso con color naranjo.					
				} else {				
					((TextView)view).setTextColor(Color.RED);     //        rojo 		
				}				 
		}   	
			
		

		 

		  /**
		   * Called from instantiateItem for every page built. Each call rebuilds the receive
		   * buffer, looks the views up again on the activity, reloads the preferences and replaces
		   * the SoundPool, releasing the previous one.
		   */
		  private void setupVistas() {
			  Log.d(TAG, "setupVistas()");
		    	//inicializar buffer 
			  mStringBufferRec = new StringBuffer();
			  
			  // Inicializar la  VISTA1 
			  mPesoE1 = findViewById(R.id.textPesoE1);
			  mPesoE2 = findViewById(R.id.textPesoE2);
			  mPesoNeto1  =  findViewById(R.id.textPesoNeto1);  //solo se utilizará en la vista1
			  
			  //INICIALIZAR DATOS VISTA2
			  mPesoNeto2  =  findViewById(R.id.textPesoNeto2);  //peso neto
			  mPesoBruto  =  findViewById(R.id.textPesoBruto);  //peso bruto
			  mPesoTara    =  findViewById(R.id.textPesoTara);  //peso tara
			  
			  mPesoMaxE1 = findViewById(R.id.textMaxE1);
		      mPesoDifE1 = findViewById(R.id.textDifE1);
		      
		      mPesoMaxE2 = findViewById(R.id.textMaxE2);
		      mPesoDifE2 = findViewById(R.id.textDifE2);
		      
			  mPesoMaxBRU= findViewById(R.id.textMaxBRU);
			  mPesoDifBRU= findViewById(R.id.textDifBRU);
	
			  mNumVehVista1 = findViewById(R.id.textnv_vista1);    //VISTA1
			  mNumVehVista2 = findViewById(R.id.textnv_vista2);    //VISTA2
			  mPesABorVista1 = findViewById(R.id.textnv_pesabor1);    //VISTA1
			  mPesABorVista2 = findViewById(R.id.textnv_pesabor2);    //VISTA2
			  
			  
			  mIndRec1   =  findViewById(R.id.IndRec1);    //al Recibir en el radiobutton
			  mIndRec2   =  findViewById(R.id.IndRec2);    //al Recibir en el radiobutton
			  mProgBar_E1 = findViewById(R.id.progBarE1);  //progesbar E1
			  mProgBar_E2 = findViewById(R.id.progBarE2);  //progesbar E2
			  mProgBar_Bruto = findViewById(R.id.progBarBruto);  //progesbar Bruto
			  
			  mToggButt   = findViewById(R.id.togbt_sonido);  //botón on off sonido pesomax	
			  mbtaj_bruto = findViewById(R.id.btaj_bruto);  //boton para ajuste bruto
			  mbtaj_nombreVeh = findViewById(R.id.btaj_nombreVeh);
			  			  
			  //LLAMO A LOS PREFERENCESSHARED PARA TRAER DATOS GUARDADOS
			  SharedPreferences prefs  = getSharedPreferences("datos", MODE_PRIVATE);
			  
			  // Defaults apply until Fun_Ajustes stores a value. Stored values are parsed as int,
			  // so they must stay plain integer strings.
			  strMaxE1 = prefs.getString("pmax_E1","9000");
			  PesoMax_E1 = Integer.parseInt(strMaxE1);                  //peso max em enteros
			  
			  strMaxE2 = prefs.getString("pmax_E2","18000");
			  PesoMax_E2 = Integer.parseInt(strMaxE2);                  //peso max en enteres
			  
			  strMaxBRU = prefs.getString("pmax_bru","41000");
			  PesoMax_BRU = Integer.parseInt(strMaxBRU);                  //peso max en enteres

			  nombreVehiculo[0] = prefs.getString("v1", "R 1111 AAA");
			  nombreVehiculo[1] = prefs.getString("v2", "R 2222 BBB");
			  nombreVehiculo[2] = prefs.getString("v3", "R 3333 CCC");
			  nombreVehiculo[3] = prefs.getString("v4", "R 4444 DDD");
			  nombreVehiculo[4] = prefs.getString("v5", "R 5555 EEE");
			  nombreVehiculo[5] = prefs.getString("v6", "R 6666 FFF");
			  nombreVehiculo[6] = prefs.getString("v7", "R 7777 GGG");
			  nombreVehiculo[7] = prefs.getString("v8", "R 8888 HHH");			  
			  
			 
			  
			  
			  //Pone por defecto los sonidos desde MusicaControl
			  setVolumeControlStream(AudioManager.STREAM_MUSIC);  
			  if (msoundPool != null){ msoundPool.release(); }   //libera el pool de la página anterior
			  msoundPool  = new SoundPool(20,AudioManager.STREAM_MUSIC,0);    
			   
			  try {
				  //el sonido sonará desde el archivo en assets.
			      AssetFileDescriptor afd = getAssets().openFd("sound1.mp3");
			      // SoundPool loads asynchronously. The id is returned at once, even before the
			      // sound is ready to play.
			      misonidoId = msoundPool.load(afd,1);
			      afd.close();
			  } 
			  catch (IOException ex) {
			      Toast.makeText(getApplicationContext(), "No se ha podido cargar el efecto de sonido desde asset, " + ex.getMessage(), Toast.LENGTH_SHORT).show();  
			  }	

		  }
		 
		 //metodo para mostrar el dialogo Bruto
			 public void mostrardialogo_bru (View view) {
				 // id_dialog tells Fun_Ajustes which maximum to update: 0 bruto, 1 Eje1, 2 Eje2.
				 id_dialog=0;
				 MyDialogFragmentSettingsWeight dialogo = new MyDialogFragmentSettingsWeight ();
				 Bundle bundle = new Bundle();
				 bundle.putInt("id_ajuste", id_dialog);           //ingreso que ajuste 0,1 ó 2 es
				 bundle.putInt("peso_mod", PesoMax_BRU);    //visualiza el peso máximo BRU en el dialog 
				 dialogo.setArguments(bundle);
				 dialogo.show(getSupportFragmentManager(), "MyDialogFragmentSettingsWeight");
			 }
			 
			 //metodo para mostrar el dialogo Eje1
			 public void mostrardialogo_eje1 (View view) {
				 id_dialog=1;
				 MyDialogFragmentSettingsWeight dialogo = new MyDialogFragmentSettingsWeight ();
				 Bundle bundle = new Bundle();
				 bundle.putInt("id_ajuste", id_dialog);           //ingreso que ajuste 0,1 ó 2 es
				 bundle.putInt("peso_mod", PesoMax_E1);    //visualiza el peso máximo Eje1 en el dialog 
				 dialogo.setArguments(bundle);
				 dialogo.show(getSupportFragmentManager(), "MyDialogFragmentSettingsWeight");
			 }
			 
			 public void mostrardialogo_eje2 (View view) {
				 id_dialog=2;
				 MyDialogFragmentSettingsWeight dialogo = new MyDialogFragmentSettingsWeight ();
				 Bundle bundle = new Bundle();
				 bundle.putInt("id_ajuste", id_dialog);           //ingreso que ajuste 0,1 ó 2 es
				 bundle.putInt("peso_mod", PesoMax_E2);           //visualiza el peso máximo Eje2 en el dialog 
				 dialogo.setArguments(bundle);
				 dialogo.show(getSupportFragmentManager(), "MyDialogFragmentSettingsWeight");
			 }
			 
			 //metodo para ajustar los nombres de los vehiculos que trabajan con versión 2 del lector.
			 public void mostrardialogo_nombreVeh (View view) {
				 

				 // Vehicle names only apply to version 2 readers; any other state shows a message
				 // instead.
				 if (Version_lector ==2){
					 //si esta activado el reconocimeinto de vehículo					 
					 MyDialogFragmentSettingsVehicle dialogo = new MyDialogFragmentSettingsVehicle ();
					 Bundle bundle = new Bundle();
					 bundle.putInt("num_vehiculo", int_num_vehi);           //num del vehiculo 0 al 7
					 bundle.putStringArray("nom_vehiculo", nombreVehiculo); //vector de string con los nombres del vehiculo 
					 dialogo.setArguments(bundle);
					 dialogo.show(getSupportFragmentManager(), "MyDialogFragmentSettingsVehicle");
				 } else {
					 //Si está desactivado el reconocimiento del vehículo.
					 Toast.makeText(this, getResources().getString(R.string.msg_dia23),
								Toast.LENGTH_LONG).show();
					 
				 }
				 
				 
			 }
			 
			 //ubicación de la pesaje y envío de un correo electrónico
			 public void mostrar_ubicmail (View view){
				 // The weights are taken from the page 2 labels, so they hold the last frame
				 // received while page 2 was current.
				 Intent i = new Intent(this, Ubicacion_email.class);
				 i.putExtra("n_ve",nomVehiculoSend); //nombre del vehiculo
				 i.putExtra("p_ta",mPesoTara.getText().toString());   //peso tara
				 i.putExtra("p_ne",mPesoNeto2.getText().toString());   // peso neto
				 i.putExtra("p_br",mPesoBruto.getText().toString());   // peso bruto
				 startActivity(i);
			 }
			 
			 // public para activar o desactivar el sonido
			 public void sonido_onoff(View view) {  //para que se encienda o apague el sonido con el botón.
					if(mToggButt.isChecked()){
						sonido_est = true;
					} else {
						sonido_est = false;				
					}
				
				}
		 
		 // metodo que se ocupa cuando se interactua con el cuadro de dialog para 
		 // ajustes 
			public void Fun_Ajustes(int peso, int id_pmax) {
				// id_pmax must match the id_ajuste sent by the mostrardialogo_* methods: 0 bruto,
				// 1 Eje1, 2 Eje2. Any other id changes nothing. Values are stored as
				// String.valueOf(int), so the Integer.parseInt calls in setupVistas can read them
				// back.
				Log.d(TAG, "Fun_Ajustes: "+peso+" "+id_pmax);
				SharedPreferences prefs  = getSharedPreferences("datos", MODE_PRIVATE);            
				SharedPreferences.Editor editor  = prefs.edit();
				
				switch (id_pmax) {
		            case 0:
		                //cambio el bruto
		            	PesoMax_BRU = peso; //int con el peso maximo a bordo
		            	strMaxBRU = String.valueOf(peso);    //string dle peso ax a bordo
		            	editor.putString("pmax_bru",strMaxBRU);
		            	editor.commit();
		                break;
		            case 1:
		                //cambio para el Eje1
		                PesoMax_E1= peso;                 //int con el peso maximo en eje1
		                strMaxE1 = String.valueOf(peso);  //string con el peso maximo en eje1
		                editor.putString("pmax_E1",strMaxE1);
		                editor.commit();
		                break;
		            case 2:
		                //cambio para el Eje2
		                PesoMax_E2= peso;
		            	strMaxE2 = String.valueOf(peso);
		            	editor.putString("pmax_E2",strMaxE2); 
		            	editor.commit();
		                break;
				}

			}
			
			/**
			 * Renames the slot of the last vehicle reported by a version 2 frame. Preference keys
			 * are one-based ("v1"…"v8") while array slots are zero-based. An identical or empty
			 * name leaves both the array and the preferences untouched.
			 */
			public void Fun_AjusteVehiculo(String newname) {
				SharedPreferences prefs  = getSharedPreferences("datos", MODE_PRIVATE);            
				SharedPreferences.Editor editor  = prefs.edit();
				
				Log.d(TAG, "Fun_AjusteVehiculo Nuevo : "+newname);
				//Si el recibido es el mismo que tengo guardado do not change name
				if (nombreVehiculo[int_num_vehi].equals(newname)){
					Log.d(TAG, "Fun_AjusteVehiculo: No cambio nombre");
				} else if (newname.equals("")) {
					Log.d(TAG, "Fun_AjusteVehiculo: No cambio nombre, nombre vacio");
				} else {
					Log.d(TAG, "Fun_AjusteVehiculo: Cambio de nombre");
				
					//New name change last name
					switch (int_num_vehi) {
					case 0:
						nombreVehiculo[0]=newname;
						editor.putString("v1",nombreVehiculo[0]);
		            	editor.commit();
		            	break;
					case 1:
						nombreVehiculo[1]=newname;
						editor.putString("v2",nombreVehiculo[1]);
		            	editor.commit();					
						break;
					case 2:
						nombreVehiculo[2]=newname;
						editor.putString("v3",nombreVehiculo[2]);
		            	editor.commit();				
						break;
					case 3:
						nombreVehiculo[3]=newname;
						editor.putString("v4",nombreVehiculo[3]);
		            	editor.commit();	
						break;
					case 4:
						nombreVehiculo[4]=newname;
						editor.putString("v5",nombreVehiculo[4]);
		            	editor.commit();	
						break;
					case 5:
						nombreVehiculo[5]=newname;
						editor.putString("v6",nombreVehiculo[5]);
		            	editor.commit();	
						break;
					case 6:
						nombreVehiculo[6]=newname;
						editor.putString("v7",nombreVehiculo[6]);
		            	editor.commit();	
						break;
					case 7:
						nombreVehiculo[7]=newname;
						editor.putString("v8",nombreVehiculo[7]);
		            	editor.commit();	
						break;
						
					default:
						editor.commit();
						break;
					}
				}
				
				
				
				
			}
		 
		 /**
		  * Does nothing while disconnected and rejects an empty message. Relies on getGattService
		  * having stored the TX characteristic; it writes the message bytes first and then, when
		  * enter is true, a separate single byte 10 ('\n').
		  */
		 public void SendData(String message, boolean enter) {
		        if (!mConnected) {
		            return;
		        }  
		        
		        if(message.length() < 1) {
		        	Toast.makeText(this,"Debe escribir algo",Toast.LENGTH_SHORT).show();
		            return;
		        }		        
		        BluetoothGattCharacteristic characteristic = map.get(BLE_Service.UUID_BLE_SHIELD_TX);	
		        byte[] value1 = new byte[1];
		        value1[0] = 10;
		        
		        // String.getBytes uses the platform default charset.
		        byte[] txValue = message.getBytes();
		        byte[] value = new byte[txValue.length];
		        for(int j = 0; j < txValue.length; j++) {
		            value[j] = txValue[j];
		        }		        
		        characteristic.setValue(value);
		        mBluetoothLeService.writeCharacteristic(characteristic);
		        // Pauses the calling thread 100 ms between the two writes so the newline write is
		        // issued after the message write.
		        try {
		            Thread.sleep(100);
		        } catch (InterruptedException e1) {
		            e1.printStackTrace();
		        }
		        if (enter) {
		        	characteristic.setValue(value1);
		            mBluetoothLeService.writeCharacteristic(characteristic);
		        }
		        
		    }
		 
		 
		 

	/**
	 * Three fixed pages. destroyItem and isViewFromObject cast to LinearLayout, so the root of
	 * vista_1, vista_2 and vista_3 must be a LinearLayout.
	 */
	private class vpAdapter extends PagerAdapter{

		@Override
		public int getCount() {  //cuantas vistas tiene el viewpager
			return 3;  
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {		

			LayoutInflater inflater = (LayoutInflater)container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			switch (position) {   // aquí se coloca cada linearlayout, el id es: vista_x.xml donde x= cuenta vista
			case 0:
				view = inflater.inflate(R.layout.vista_1,null);
				break;
			case 1:
				view = inflater.inflate(R.layout.vista_2,null);
				break;
			case 2:
				view = inflater.inflate(R.layout.vista_3,null);
				break;

			}
			container.addView(view,0);
			// setupVistas needs the page already added, because it searches the activity's view
			// tree.
			setupVistas();
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {			
			container.removeView((LinearLayout)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {			
			return view == ((LinearLayout)object);
		}
		
		@Override
		public Parcelable saveState() {	
			// No pager state is saved, so pages are rebuilt from preferences.
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {			
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			
            // Runs after every pager update and pushes the stored maxima into the labels and
            // progress bar ranges. A change made through Fun_Ajustes shows up here on the next
            // update.
            mPesoMaxE1.setText(strMaxE1);
            mPesoMaxE2.setText(strMaxE2);
            mProgBar_E1.setMax(PesoMax_E1);
            mProgBar_E2.setMax(PesoMax_E2);     
            mProgBar_Bruto.setMax(PesoMax_BRU);			
		}

		@Override
	    public CharSequence getPageTitle(int position) {
	        String tit = new String();        
	        switch (position) {
	            case 0:
	            	tit = getString(R.string.tit_vent1);
	                break;
	            case 1:
	            	tit = getString(R.string.tit_vent2);
	                break;
	            case 2:
	            	tit = getString(R.string.tit_vent3);
	                break;
	         
	        }
	        return tit;
	    }
		

	}
}
