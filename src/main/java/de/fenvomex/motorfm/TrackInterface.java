/*
 * Read-only text fields of one played track.
 */
package de.fenvomex.motorfm;

public interface TrackInterface {
		public String getArtist() ;

		public String getCoverurl() ;
		
		public String getTitle() ;
		
		public String getDate() ;

		public String getTime() ;
}
