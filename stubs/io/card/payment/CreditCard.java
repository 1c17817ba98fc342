/*
 * Stand-in for card.io's CreditCard (not served here): a card as the scanner hands it back, with
 * the number formatted or redacted for display and a check of the expiry date.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {

    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String postalCode;

    /** The number in groups of four digits. */
    public String getFormattedCardNumber() {
        return group(cardNumber);
    }

    /** The number with every digit but the last four hidden, in groups of four. */
    public String getRedactedCardNumber() {
        int shown = Math.max(0, cardNumber.length() - 4);
        return group(cardNumber.substring(0, shown).replaceAll(".", "\u2022") + cardNumber.substring(shown));
    }

    /** True when the month is 1 to 12 and is not before the current month. */
    public boolean isExpiryValid() {
        if (expiryMonth < 1 || expiryMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return expiryYear > thisYear || expiryYear == thisYear && expiryMonth >= now.get(Calendar.MONTH) + 1;
    }

    private static String group(String number) {
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                grouped.append(' ');
            }
            grouped.append(number.charAt(i));
        }
        return grouped.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
        out.writeString(cvv);
        out.writeString(postalCode);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            CreditCard card = new CreditCard();
            card.cardNumber = in.readString();
            card.expiryMonth = in.readInt();
            card.expiryYear = in.readInt();
            card.cvv = in.readString();
            card.postalCode = in.readString();
            return card;
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
