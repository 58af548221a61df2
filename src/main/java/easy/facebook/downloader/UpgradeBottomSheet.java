/*
 * Inflates the upgrade layout and wires its button. A tap starts the purchase screen from the
 * hosting activity and closes the sheet right away.
 */
package easy.facebook.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Tells that a feature needs the upgrade; its button opens the purchase screen.
 */
public class UpgradeBottomSheet extends BottomSheetDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_upgrade, container, false);
        view.findViewById(R.id.btnUpgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), InAppPurchase.class));
                dismiss();
            }
        });
        return view;
    }
}
