package com.dorrezo.clacks.schedule;

/**
 * This object knows how to tally the text records to keys and provides 
 * a single method which will perform the actions.
 */
public class TextReckoner implements Reckoner<String> {

	private final KeyedRecord<String> record;
	
	public TextReckoner(KeyedRecord<String> record) {
		this.record = record;
	}
	
	@Override
	public Tally reckon(Iterable<String> source) {
		
		Tally tally = new Tally();
		for (String s: source) {
			try {
				record.write(s);
				GravidKey key = record.extractGravidKey();
				// The first sighting stores key.generate() as the map entry. Later sightings
				// increment it through the extracted key, so the two must compare equal.
				if (tally.get(key) == 0) {
					tally.tally(key.generate());
				} else {
					tally.tally(key);
				}
			} catch (Exception e) {
				// records that cannot be read are skipped
			}
		}
		return tally;
	}
}
