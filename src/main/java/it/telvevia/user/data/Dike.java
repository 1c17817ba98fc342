/*
 * Picks one promo to feature from a candidate list. Promos of type 2 or 3 are slot-based and take
 * priority. One whose date range and daily time slot both contain the current moment is returned
 * at once. Otherwise the candidate starting soonest within the look-ahead window is kept. Promos
 * of other types form a fallback, chosen by whether they are active now.
 */
package it.telvevia.user.data;

import android.content.Context;

import it.telvevia.user.model.Promo;
import it.telvevia.user.util.DebugLog;

import java.util.List;

import org.joda.time.DateTime;

public class Dike {

    private Context context;

    public Dike(Context context) {
        this.context = context;
    }


    /**
     * Same selection with no look-ahead window, so only slots already under way qualify.
     */
    public Promo selectPromo(List<Promo> promos) {

        return selectPromo(promos, 0);
    }

    public Promo selectPromo(List<Promo> promos, int delta_hours) {

        // promos must not be null, because size() here throws before the empty check is reached.
        DebugLog.i("#### " + promos.size());

        Promo promo = null;

        if (promos.isEmpty()) {

            promo = null;

        } else if (promos.size() == 1) {

            // A single promo is returned without checking its dates or slot.
            promo = promos.get(0);

        } else {

            Promo promo_slot = null;
            Promo promo_warfall = null;
            DateTime now = DateTime.now();

            for (Promo p : promos) {
                if (p.getPrgPromoType() == 2 || p.getPrgPromoType() == 3) {

                    // Punchcard and Waterpunch

                    // Punchcard in corso
                    if (p.getDatetimeDataDa().isBefore(now.plusHours(delta_hours)) && p.getDatetimeDataA().isAfterNow()) {

                        // deadline slot definito
                        if (p.getSlotLocalTimeDa().isBefore(now.toLocalTime()) && p.getSlotLocalTimeA().isAfter(now.toLocalTime()) && p.getDatetimeDataDa().isBefore(now) && p.getDatetimeDataA().isAfterNow()) {

                            // The first fully current slot promo in list order ends the search,
                            // and later candidates are never looked at.
                            return p;

                        }
                        else if (p.getSlotLocalTimeDa().isBefore(now.toLocalTime().plusHours(delta_hours)) && p.getSlotLocalTimeA().isAfter(now.toLocalTime())) {

                            // La promo deve iniziare prima
                            if (promo_slot == null) {

                                // Reached when the slot starts within delta_hours of the current
                                // time of day and has not yet ended. With delta_hours 2 at 10:00,
                                // a slot from 11:00 to 14:00 qualifies. LocalTime.plusHours wraps
                                // at midnight, so at 23:00 the limit becomes 01:00.
                                promo_slot = p;

                            }
                            // Se la promo inizia lo stesso giorno voglio la più vicina
                            else if (promo_slot.getDatetimeDataDa().isEqual(p.getDatetimeDataDa())) {

                                // On equal start dates, the promo with the earlier daily slot
                                // start wins.
                                if (promo_slot.getSlotLocalTimeDa().isAfter(p.getSlotLocalTimeDa())) {

                                    promo_slot = p;

                                }

                            }
                            // Altrimenti mi basta la piu' vicina
                            else if (p.getDatetimeDataDa().isBefore(promo_slot.getDatetimeDataDa())) {

                                promo_slot = p;

                            }

                        }

                    }
                }
                else {

                    // Waterfall

                    if (promo_warfall == null)
                        promo_warfall = p;
                    else if (p.getDatetimeDataDa().isBeforeNow() && p.getDatetimeDataA().isAfterNow()) {
                        // The first non-slot promo is kept unless a later one is active now; in
                        // that case the last active one in list order wins.
                        promo_warfall = p;
                    }


                }
            }

            // Any slot candidate beats the fallback, and the result is null when neither exists.
            if (promo_slot == null) {
                promo = promo_warfall;
            } else {
                promo = promo_slot;
            }

        }

        return promo;

    }
}
