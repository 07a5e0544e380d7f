/*
 * Estimates the calories burned for a named activity. The constructor fills met_rates with one
 * ascending speed-to-rate table per activity name, and getMETRate picks a rate from that table by
 * speed. getCaloriesBurnedDoing feeds that rate, the rounded duration in minutes and the body
 * weight into one formula. getCaloriesBurnedDoingMET uses the same formula when the caller already
 * has a rate.
 */
package com.valrenia.outfrontfree.model.caloriecounter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CalorieCounter {
	/**
	 * Keyed by the exact activity strings put at the end of the constructor. Each table maps a
	 * km/h threshold to the rate used from that speed upward, and every table has a 0.0 entry.
	 */
	HashMap<String,TreeMap<Double,Double>> met_rates;
	public CalorieCounter() {
		// Running has eleven steps, so speed changes the rate; from 8.0 to below 8.6 km/h the rate
		// is 13.5.
		TreeMap<Double,Double> running=new TreeMap<Double,Double>();
		running.put(0.0d,8.0d);
		running.put(5.2d,9d);
		running.put(6.0d,10.0d);
		running.put(6.7d,11d);
		running.put(7.0d,11.5d);
		running.put(7.5d,12.5d);
		running.put(8d,13.5d);
		running.put(8.6d,14.0d);
		running.put(9.0d,15.0d);
		running.put(10.0d,16.0d);
		running.put(10.9d,18.0d);
		
		// Cycling rates step by 2 between 10 and 16 km/h and reach 16 from 20 km/h upward; below
		// 10 km/h the rate is 4.
		TreeMap<Double,Double> cycling=new TreeMap<Double,Double>();
		cycling.put(0.0d,4d);
		cycling.put(10.0d,6.0d);
		cycling.put(12.0d,8d);
		cycling.put(14d,10.0d);
		cycling.put(16d,12.0d);
		cycling.put(20.0d,16d);
		
		// Tables with only a 0.0 entry, such as this one, give the same rate at any speed.
		TreeMap<Double,Double> mt=new TreeMap<Double,Double>();
		mt.put(0.0d,8.5d);
		
		TreeMap<Double,Double> sailing=new TreeMap<Double,Double>();
		sailing.put(0.0d,5.0d);
		
		// Walking climbs from 3 below 3 km/h to 8 at 5 km/h and above, so a 4.2 km/h walk uses
		// 5.0.
		TreeMap<Double,Double> walking=new TreeMap<Double,Double>();
		walking.put(0.0d,3d);
		walking.put(3d,3.3d);
		walking.put(3.5d,3.8d);
		walking.put(4d,5.0d);
		walking.put(4.5d,6.3d);
		walking.put(5d,8d);
		
		TreeMap<Double,Double> hikeing=new TreeMap<Double,Double>();
		hikeing.put(0.0d,9d);
		
		TreeMap<Double,Double> driving=new TreeMap<Double,Double>();
		driving.put(0.0d,1.5d);

		TreeMap<Double,Double> offroaddriving=new TreeMap<Double,Double>();
		offroaddriving.put(0.0d,1.5d);
		
		TreeMap<Double,Double> motorracing=new TreeMap<Double,Double>();
		motorracing.put(0d,6d);
		
		TreeMap<Double,Double> motorcycling=new TreeMap<Double,Double>();
		motorcycling.put(0d,6d);
		
		TreeMap<Double,Double> enduro=new TreeMap<Double,Double>();
		enduro.put(0d,6d);
		
		TreeMap<Double,Double> skiing=new TreeMap<Double,Double>();
		skiing.put(0d,6d);
		
		TreeMap<Double,Double> xcountryskiing=new TreeMap<Double,Double>();
		xcountryskiing.put(0d,6d);

		TreeMap<Double,Double> canoeing=new TreeMap<Double,Double>();
		canoeing.put(0d,4d);
		
		TreeMap<Double,Double> kayaking=new TreeMap<Double,Double>();
		kayaking.put(0d,4d);
		
		TreeMap<Double,Double> seakayaking=new TreeMap<Double,Double>();
		seakayaking.put(0d,4d);
		
		TreeMap<Double,Double> standuppaddleboarding=new TreeMap<Double,Double>();
		standuppaddleboarding.put(0d,6d);
		
		TreeMap<Double,Double> rowing=new TreeMap<Double,Double>();
		rowing.put(0d,4.0d);

		
		TreeMap<Double,Double> windsurfing=new TreeMap<Double,Double>();
		windsurfing.put(0d,3d);

		TreeMap<Double,Double> kiteboarding=new TreeMap<Double,Double>();
		kiteboarding.put(0d,3d);
		
		TreeMap<Double,Double> orienteering=new TreeMap<Double,Double>();
		orienteering.put(0d,9d);
		
		TreeMap<Double,Double> mountaineering=new TreeMap<Double,Double>();
		mountaineering.put(0d,8d);

		TreeMap<Double,Double> skating=new TreeMap<Double,Double>();
		skating.put(0d,7d);
		
		TreeMap<Double,Double> inlineskating=new TreeMap<Double,Double>();
		inlineskating.put(0d,7d);

		TreeMap<Double,Double> skateboarding=new TreeMap<Double,Double>();
		skateboarding.put(0d,5.5d);
		
		TreeMap<Double,Double> longboarding=new TreeMap<Double,Double>();
		longboarding.put(0d,5.5d);

		TreeMap<Double,Double> horseriding=new TreeMap<Double,Double>();
		horseriding.put(0d,4d);
		
		TreeMap<Double,Double> hanggliding=new TreeMap<Double,Double>();
		hanggliding.put(0d,3.5d);
		
		TreeMap<Double,Double> gliding=new TreeMap<Double,Double>();
		gliding.put(0d,3.5d);

		TreeMap<Double,Double> flying=new TreeMap<Double,Double>();
		flying.put(0d,3.5d);
		
		TreeMap<Double,Double> snowboarding=new TreeMap<Double,Double>();
		snowboarding.put(0d,7d);
		
		TreeMap<Double,Double> paragliding=new TreeMap<Double,Double>();
		paragliding.put(0d,3.5d);
		
		TreeMap<Double,Double> hotairballooning=new TreeMap<Double,Double>();
		hotairballooning.put(0d,2.0d);

		// Nordic walking and the table that follows hold the same four steps, so both give 9 at 6
		// km/h.
		TreeMap<Double,Double> nordicwalking=new TreeMap<Double,Double>();
		nordicwalking.put(0d,7d);
		nordicwalking.put(2.5d,8d);
		nordicwalking.put(5d,9d);
		nordicwalking.put(8d,15d);

		TreeMap<Double,Double> snowshowing=new TreeMap<Double,Double>();
		snowshowing.put(0d,7d);
		snowshowing.put(2.5d,8d);
		snowshowing.put(5d,9d);
		snowshowing.put(8d,15d);

		TreeMap<Double,Double> jetskiing=new TreeMap<Double,Double>();
		jetskiing.put(0d,6d);
		
		// Indoor cycling repeats the cycling steps, so both names give equal results at any speed.
		TreeMap<Double,Double> indoorcycling=new TreeMap<Double,Double>();
		indoorcycling.put(0d,4d);
		indoorcycling.put(10d,6.0d);
		indoorcycling.put(12d,8.0d);
		indoorcycling.put(14d,10.0d);
		indoorcycling.put(16d,12.0d);
		indoorcycling.put(20.0d,16d);
		
		TreeMap<Double,Double> powerboating=new TreeMap<Double,Double>();
		powerboating.put(0d,6d);
		
		TreeMap<Double,Double> wheelchair=new TreeMap<Double,Double>();
		wheelchair.put(0d,9d);
		
		TreeMap<Double,Double> handcycling=new TreeMap<Double,Double>();
		handcycling.put(0d,9d);
		
		// Lookups match these strings exactly, case included. A caller must pass, for example,
		// "Showshoeing" to reach the table built above, and any other string yields a rate of 0.
		met_rates=new HashMap<String,TreeMap<Double,Double>>();
		met_rates.put("Running",running);
		met_rates.put("Cycling",cycling);
		met_rates.put("Mountain biking",mt);
		met_rates.put("Sailing",sailing);
		met_rates.put("Walking",walking);
		met_rates.put("Hiking",hikeing);
		met_rates.put("Driving",driving);
		met_rates.put("Off road driving",offroaddriving);
		met_rates.put("Motor racing",motorracing);
		met_rates.put("Motorcycling",motorcycling);
		met_rates.put("Enduro",enduro);
		met_rates.put("Skiing",skiing);
		met_rates.put("Cross country skiing",xcountryskiing);
		met_rates.put("Canoeing",canoeing);
		met_rates.put("Kayaking",kayaking);
		met_rates.put("Sea kayaking",seakayaking);
		met_rates.put("Stand up paddle boarding",standuppaddleboarding);
		met_rates.put("Rowing",rowing);
		met_rates.put("Windsurfing",windsurfing);
		met_rates.put("Kiteboarding",kiteboarding);
		met_rates.put("Orienteering",orienteering);
		met_rates.put("Mountaineering",mountaineering);
		met_rates.put("Skating",skating);
		met_rates.put("Inline skating",inlineskating);
		met_rates.put("Skateboarding",skateboarding);
		met_rates.put("Longboarding",longboarding);
		met_rates.put("Horse riding",horseriding);
		met_rates.put("Hang gliding",hanggliding);
		met_rates.put("Gliding",gliding);
		met_rates.put("Flying",flying);
		met_rates.put("Snowboarding",snowboarding);
		met_rates.put("Paragliding",paragliding);
		met_rates.put("Hot air ballooning",hotairballooning);
		met_rates.put("Nordic walking",nordicwalking);
		met_rates.put("Showshoeing",snowshowing);
		met_rates.put("Jet skiing",jetskiing);
		met_rates.put("Indoor cycling",indoorcycling);
		met_rates.put("Powerboating",powerboating);
		met_rates.put("Wheelchair",wheelchair);
		met_rates.put("Hand cycling",handcycling);
	}
	/**
	 * Chains getMETRate into the same formula as getCaloriesBurnedDoingMET, so an unknown type
	 * gives a rate of 0 and therefore 0 calories. For running 1800 s at 6.5 km/h at 70 kg: the
	 * rate is 10 over 30 minutes, and 10*3.5*70/200 = 12.25 per minute, 367.5 in all, returned as
	 * 367.
	 */
	public int getCaloriesBurnedDoing(String type,int seconds,double kmh,double weightkg) {
		double metrate;
		metrate=getMETRate(type,kmh);
		// Seconds round to the nearest whole minute with halves going up: 89 s gives 1, 90 s gives
		// 2, and anything under 30 s gives 0, which makes the result 0.
		double minutes=Math.round(seconds/60.0);
		// The cast to int truncates toward zero rather than rounding.
		int cals=(int) (minutes * ((metrate*3.5*weightkg)/200));
		return cals;
	}
	/**
	 * Takes the rate directly and skips the activity lookup; for rate 8, 600 s and 50 kg it gives
	 * 10*(8*3.5*50/200) = 70.
	 */
	public int getCaloriesBurnedDoingMET(double metrate,int seconds,double weightkg) {
		double minutes=Math.round(seconds/60.0);
		int cals=(int) (minutes * ((metrate*3.5*weightkg)/200));
		return cals;
	}
	/**
	 * Returns 0 for an unknown type. Otherwise it walks the thresholds in ascending order and
	 * keeps the value of each one at or below kmh, the last entry included. It stops at the
	 * first threshold above kmh. For running at 6.5 km/h, 0 gives 8, 5.2 gives 9 and 6.0 gives
	 * 10, then 6.7 stops the walk, so the result is 10.0; at 12 km/h the last entry gives 18.0.
	 * A single-entry table, or a negative speed, returns the 0.0 value.
	 */
	public double getMETRate(String type,double kmh) {
		try {
			TreeMap<Double,Double> rates=met_rates.get(type);
			if (rates==null) {
				return 0;
			}
			Set s=rates.entrySet();
			Iterator it=s.iterator();
			
			// Seeded from the 0.0 entry, which every table built in the constructor has, so a
			// speed below all other thresholds keeps this value.
			double metrate=rates.get(0d).doubleValue();
			while (it.hasNext()) {
				Map.Entry m =   (Map.Entry)it.next();
				if (!(((Double) m.getKey()).doubleValue()>kmh)) {
					metrate=((Double) m.getValue()).doubleValue();
				} else {
					break;
				}
			}
			return metrate;
		} catch (Exception e) {
		}
		// Reached only when the lookup above throws, in which case callers get a rate of 0.
		return 0.0d;
	}
}
