/*
 * Edits one DeviceConfig received in the fragment arguments under "config", together with its
 * position "configIndex" in the AppPreferences device list. onViewCreated first reads these
 * arguments, then binds buttons, device widgets and sticker widgets. Each spinner, checkbox and
 * text field writes its change straight into config, or into stickerConfig for sticker fields, as
 * the user edits. Nothing is saved until Save, which writes config back at configIndex and
 * persists. Delete removes that entry instead. Both buttons then finish the host activity and open
 * a new DeviceActivity.
 */
package tw.com.pelvivo.printer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceType;
import tw.com.pelvivo.domain.models.StickerConfig;
import tw.com.pelvivo.domain.utility.DeviceConfigUtility;

public class DeviceConfigFragment extends Fragment {
    private static String LOG_TAG = "DeviceConfigFragment";

    private Spinner etDeviceType;
    private Spinner etDeviceMachine;
    private Spinner etDeviceName;
    private TextInputEditText etStickerHeight;
    private TextInputEditText etStickerDark;
    private TextInputEditText etStickerSpeed;
    private TextInputEditText etStickerGap;
    private TextInputEditText etStickerTop;
    private Spinner etStickerMode;

    private CheckBox cbCash;

    /**
     * View ids of the five sticker input layouts, in the same order as the slots of
     * textInputLayout.
     */
    private final int[] stickerLayouts = new int[]{
            R.id.StickerHeightLayout,
            R.id.StickerDarkLayout,
            R.id.StickerSpeedLayout,
            R.id.StickerGapLayout,
            R.id.StickerTopLayout
    };

    /**
     * Filled from stickerLayouts in bindStickerViews, so its length must equal that array's
     * length.
     */
    private TextInputLayout[] textInputLayout = new TextInputLayout[5];

    private DeviceConfig config;
    /**
     * Position of config in AppPreferences.instance.getDevices(). Save replaces the entry at this
     * index and Delete removes it. Stays 0 when the fragment has no arguments.
     */
    private int configIndex;

    /**
     * Object the sticker widgets write into. For a sticker device it is config.sticker itself.
     * Otherwise it is a new StickerConfig, so sticker edits are kept if the type is changed to a
     * sticker type before Save.
     */
    StickerConfig stickerConfig = null;
    LinearLayout stickerModeLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_config_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Must run first: the bind methods below dereference config and use configIndex.
        initEnvironment();
        bindButton(view);
        bindDeviceViews(view);
        bindStickerViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stickerConfig = null;
    }

    private void initEnvironment() {
        Bundle args = getArguments();
        if (args != null) {
            config = (DeviceConfig) args.getSerializable("config");
            configIndex = args.getInt("configIndex");
        }
    }

    private void bindButton(View view) {
        Button btSave = view.findViewById(R.id.btSave);
        Button btDelete = view.findViewById(R.id.btDelete);

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a sticker device keeps sticker settings; any other type is saved with a
                // null sticker even if sticker fields were edited.
                config.sticker = config.isSticker() ? stickerConfig : null;
                // List.set replaces the element at configIndex, so the index must still be valid
                // in the current device list.
                AppPreferences.instance.getDevices().set(configIndex, config);
                AppPreferences.instance.save();

                getActivity().finish();
                Intent intent = new Intent(getActivity(), DeviceActivity.class);
                startActivity(intent);
            }
        });

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove(int) removes by position, shifting later devices down one index.
                AppPreferences.instance.getDevices().remove(configIndex);
                AppPreferences.instance.save();
                getActivity().finish();
                Intent intent = new Intent(getActivity(), DeviceActivity.class);
                startActivity(intent);
            }
        });
    }


    private void bindDeviceViews(View view) {
        // 裝置類型
        etDeviceType = view.findViewById(R.id.etDeviceType);

        // 機種
        etDeviceMachine = view.findViewById(R.id.etDeviceMachine);

        // 類型碼
        etDeviceName = view.findViewById(R.id.etDeviceName);

        cbCash = view.findViewById(R.id.cbCash);


        // The type spinner position is the DeviceType ordinal, so the spinner items must be in
        // enum declaration order. The listener maps a position back with getDeviceTypeValue.
        setSpinner(etDeviceType, config.type.ordinal(), DeviceConfigUtility.getDeviceTypeSpinnerItems());
        setSpinner(etDeviceMachine, DeviceConfigUtility.getMachineSpinnerIndex(config), DeviceConfigUtility.getMachineSpinnerItems(config.type));
        // The code spinner's starting position is found from config.name, the same text that the
        // listener stores on selection.
        setSpinner(etDeviceName, DeviceConfigUtility.getCodeMap(config.type).getTextKey(config.name), DeviceConfigUtility.getCodeSpinnerItems(config.type));

        cbCash.setChecked(config.isCash);
        cbCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is cbCash, so this re-applies its own state. The real work is
                // copying the state into config.
                CheckBox checkBoxCash = (CheckBox) view;
                cbCash.setChecked(checkBoxCash.isChecked());
                config.setCash(checkBoxCash.isChecked());
            }
        });
        // setChecked(false) does not fire the OnClickListener, so clearing the box also clears
        // config.isCash there.
        updateCashCheckBoxEnabledState();


        final TextInputEditText etDeviceIp = view.findViewById(R.id.etDeviceIp);
        // Text is set before the watcher is added, so filling the field does not write back into
        // config. Every later edit copies the whole text into config.ip.
        etDeviceIp.setText(config.ip);
        etDeviceIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                config.ip = etDeviceIp.getText().toString();
            }
        });

        final TextInputEditText etDevicePort = view.findViewById(R.id.etDevicePort);
        etDevicePort.setText(String.valueOf(config.port));
        etDevicePort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = etDevicePort.getText().toString();
                // Empty text stores 0. Text that is not a valid int, such as "-" or "99999999999",
                // leaves the port as it was.
                try {
                    if (str != null)
                        config.port = str.equals("") || str.equals(null) ? 0 : Integer.valueOf(str);
                } catch (NumberFormatException e) {
                }
            }
        });

        final TextInputEditText etImgCutPreWrap = view.findViewById(R.id.etImgCutPreWrap);
        etImgCutPreWrap.setText(String.valueOf(config.imgCutPreWrap));
        etImgCutPreWrap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = etImgCutPreWrap.getText().toString();
                // Empty text stores 0; any other text is parsed as a decimal int.
                if (str != null)
                    config.imgCutPreWrap = str.equals("") || str.equals(null) ? 0 : Integer.valueOf(str);
            }
        });
    }

    private void bindStickerViews(View view) {
        // Chosen before the sticker widgets are filled, since initStickerComponent reads every
        // value from stickerConfig.
        stickerConfig = isSticker() ? config.sticker : new StickerConfig();
        stickerModeLayout = view.findViewById(R.id.StickerModeLayout);

        for (int i = 0, count = stickerLayouts.length; i < count; i++) {
            textInputLayout[i] = view.findViewById(stickerLayouts[i]);
        }

        etStickerMode = view.findViewById(R.id.etStickerMode);

        // STICKER高度
        etStickerHeight = view.findViewById(R.id.etStickerHeight);

        // STICKER濃度
        etStickerDark = view.findViewById(R.id.etStickerDark);

        // STICKER印刷速度
        etStickerSpeed = view.findViewById(R.id.etStickerSpeed);

        // STICKER Gap
        etStickerGap = view.findViewById(R.id.etStickerGap);

        // STICKER Top
        etStickerTop = view.findViewById(R.id.etStickerTop);

        // Runs after every sticker view has been found, because it fills and listens on all of
        // them.
        initStickerComponent();

        // For a device that is not a sticker, visibility is left as the layout file sets it until
        // a type change calls updateStickerLayoutVisibility.
        if (isSticker()) {
            updateStickerLayoutVisibility();
        }
    }

    private boolean isSticker() {
        return config.isSticker();
    }

    private void updateStickerLayoutVisibility() {
        // GONE hides the mode spinner layout and all five input layouts and frees their space;
        // VISIBLE shows them again.
        int visibility = isSticker() ? View.VISIBLE : View.GONE;
        stickerModeLayout.setVisibility(visibility);
        for (int i = 0, count = textInputLayout.length; i < count; i++) {
            textInputLayout[i].setVisibility(visibility);
        }
    }

    private void initStickerComponent() {
        // stickerConfig.mode holds a spinner position as text. For example, "2" selects the third
        // mode item, and picking that item stores "2" again.
        setSpinner(etStickerMode, Integer.valueOf(stickerConfig.mode), DeviceConfigUtility.stickerMode.text.toArray());
        // Each sticker value is kept as raw text with no parsing. The text is set before each
        // watcher is attached, so the initial fill does not trigger a write.
        etStickerHeight.setText(stickerConfig.height);
        etStickerHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                stickerConfig.height = etStickerHeight.getText().toString();
            }
        });
        etStickerDark.setText(stickerConfig.dark);
        etStickerDark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                stickerConfig.dark = etStickerDark.getText().toString();
            }
        });
        etStickerSpeed.setText(stickerConfig.speed);
        etStickerSpeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                stickerConfig.speed = etStickerSpeed.getText().toString();
            }
        });
        etStickerGap.setText(stickerConfig.gap);
        etStickerGap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                stickerConfig.gap = etStickerGap.getText().toString();
            }
        });
        etStickerTop.setText(stickerConfig.top);
        etStickerTop.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                stickerConfig.top = etStickerTop.getText().toString();
            }
        });
    }

    /**
     * Only EI_PRINTER and PRINTER types may use the cash option. Every other type forces cash off
     * in both the checkbox and config, and disables the box.
     */
    private void updateCashCheckBoxEnabledState() {
        switch (config.type) {
            case EI_PRINTER:
            case PRINTER:
                cbCash.setEnabled(true);
                break;
            default:
                cbCash.setChecked(false);
                config.setCash(false);
                cbCash.setEnabled(false);
                break;
        }
    }


    /**
     * Adapter first, then the selection, then the listener. All spinners share spinnerListener,
     * which tells them apart by view id.
     */
    private void setSpinner(Spinner spinner, int pos, Object[] items) {
        spinner.setAdapter(createSpinnerAdapter(items));
        spinner.setSelection(pos, true);
        spinner.setOnItemSelectedListener(spinnerListener);
    }

    private ArrayAdapter<Object> createSpinnerAdapter(Object[] items) {
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Shared by the type, machine, code and sticker mode spinners. Position 0 counts as an empty
     * choice. On the three device spinners it is rejected, and the spinner is moved back to the
     * value held in config.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            Log.d(LOG_TAG, "");
            // The toast shows the text of item 0 for any spinner. For the sticker mode spinner,
            // position 0 is still stored afterwards as mode "0".
            boolean isEmptySelected = pos == 0;
            if (isEmptySelected)
                Toast.makeText(getActivity(), adapterView.getSelectedItem().toString(), Toast.LENGTH_SHORT).show();

            switch (adapterView.getId()) {
                case R.id.etDeviceType:
                    if (isEmptySelected) {
                        // Keeps config.type unchanged and puts the spinner back on it.
                        etDeviceType.setSelection(config.type.ordinal(), true);
                        return;
                    }

                    DeviceType deviceType = DeviceConfigUtility.getDeviceTypeValue(pos);
                    // Picking the current type again changes nothing. A new type reloads the
                    // machine and code lists and selects position 1, the first entry after item 0.
                    // It also re-checks cash availability and sticker visibility.
                    if (deviceType != config.type) {
                        config.type = deviceType;

                        setSpinner(etDeviceMachine, 1, DeviceConfigUtility.getMachineSpinnerItems(deviceType));
                        setSpinner(etDeviceName, 1, DeviceConfigUtility.getCodeSpinnerItems(deviceType));

                        // Cash CheckBox Enabled 處理
                        updateCashCheckBoxEnabledState();

                        // Sticker Layout Visibility 處理
                        updateStickerLayoutVisibility();
                    }
                    break;
                case R.id.etDeviceMachine:
                    if (isEmptySelected) {
                        etDeviceMachine.setSelection(DeviceConfigUtility.getMachineSpinnerIndex(config), true);
                        return;
                    }
                    // The machine is looked up from the current type and position, and is set
                    // before config is passed to setConnectionType.
                    config.machine = DeviceConfigUtility.getMachineValue(config.type, pos);
                    DeviceConfigUtility.setConnectionType(config);
                    break;
                case R.id.etDeviceName:
                    if (isEmptySelected) {
                        etDeviceName.setSelection(DeviceConfigUtility.getCodeMap(config.type).getTextKey(config.name), true);
                        return;
                    }
                    // Name and code are both read at the same position for the current type. The
                    // stored name is what the initial selection is later found from.
                    config.name = DeviceConfigUtility.getCodeText(config.type, pos);
                    config.code = DeviceConfigUtility.getCodeValue(config.type, pos);
                    break;
                case R.id.etStickerMode:
                    stickerConfig.mode = Integer.toString(pos);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            Toast.makeText(getActivity(), "請選擇任一項目", Toast.LENGTH_SHORT).show();
        }
    };
}
