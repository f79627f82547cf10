/*
 * Stages of a comic job; DONE and FAIL are the end states.
 */
package es.telbelia.solutions.comicreader.job;

public enum JobState {
		
	PENDING, EXTRACTING, ANALYZING, DONE, FAIL;
	
	public final boolean isFinished(){
		return (this == DONE || this == FAIL);
	}
}
