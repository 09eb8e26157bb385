/*
 * Builds the airplane views for a round: the two random methods decide how many to make, draw ids
 * from the shared ShuffledCycle, skip any id already in use, and pass each new id to
 * createAirplane, which hands it to one of eleven private builders. Every builder runs the same
 * steps in the same order: two frame ids, bitmap bounds scaled through DisplayUtil, layout params,
 * three nested ring sizes taken as fractions of the scaled size, animation setup, then
 * per-airplane resources and motion values. The depth each builder stores equals its id, and the
 * duplicate checks compare against that depth.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static methods and no fields, so no state survives between calls and every call builds new
 * views.
 */
public class AirplaneFactory {
	
	/**
	 * Returns between two and six distinct airplanes; the count is fixed at four when the cycle
	 * position is 0, and otherwise comes from DisplayUtil.nextRandom and is then clamped below.
	 */
	public static List<TrainView3> createRandomAirplanes(Context context,ShuffledCycle gameState, int availableTraveledFrames)
	{
	
		
		
		// Computed as 11 minus the given frame count; for example, 7 gives 4, which is just enough
		// to raise the minimum airplane count from two to three.
		int traveleddistance = 11 - availableTraveledFrames;
		
		int nrOfDudesToCreate;
		// At position 0 the count is set to 4, which passes both clamps below unchanged.
		if(gameState.getPosition() == 0)
		{
			nrOfDudesToCreate = 4;
		}
		else
		{


			// The draw only matters when it is above 3, because any result from 1 to 3 is replaced
			// by the floor that follows.
			nrOfDudesToCreate = DisplayUtil.nextRandom(traveleddistance)+1;

		}
		// Clamps the count to the range 2 to 6, with a floor that depends on distance: distance 4
		// with a count of 1 gives 3, distance 2 with a count of 3 gives 2, and counts of 4 or 5
		// are kept.
		if(nrOfDudesToCreate <=3)
		{
			if(traveleddistance >= 4)
			{
				nrOfDudesToCreate = 3;
			}
			else
			{
				nrOfDudesToCreate = 2;
			}


			
		}
		else if(nrOfDudesToCreate >= 6)
		{
			nrOfDudesToCreate = 6;
		}
		
		
		// The capacity equals the final count, so the list never has to grow.
		List<TrainView3> dudes = new ArrayList<TrainView3>(nrOfDudesToCreate);
	
		//cant have teh same twice
		boolean stillNeedsDudes = true;
		
		// Repeats until enough distinct ids are drawn. The loop ends only if next
		// keeps producing ids not yet used. An id outside 0–10 builds airplane 0, so the duplicate
		// check then compares against 0, not against the drawn number.
		do
		{				
			// next is called once per pass, including passes whose id is then rejected as a
			// duplicate.
			int nextRandom = gameState.next();
			boolean sameAsPrevious = false;
			for(int d=0;d<dudes.size();d++)
			{
				
				// depth holds the id that the builder assigned, so this compares the new draw
				// against the layouts already created.
				if(dudes.get(d).depth == nextRandom)
				{
					sameAsPrevious = true;
					break;
				}
			}
			if(!sameAsPrevious)
			{
				// The size is checked only after an add, so the loop stops exactly at the target
				// count.
				dudes.add(createAirplane(nextRandom,context));
				if(dudes.size() == nrOfDudesToCreate)
				{
					stillNeedsDudes = false;
				}
			}
			
		}while(stillNeedsDudes);
		
		return dudes;
		
	}
	
	/**
	 * Same draw-and-reject loop as createRandomAirplanes, but it fills a fixed-size array and uses
	 * a different count rule based on the current and maximum frame counts, with no floor or
	 * ceiling after the draw.
	 */
	public static TrainView3[] createRandomAirplaneArray(Context context, ShuffledCycle gameState, int currentTravelledFrames, int maxTravelledFrames)
	{
	
		
		
		// Frames left are maximum minus current, and the bound follows from that: max 20 with
		// current 4 leaves 16, bound 2; current 15 leaves 5, bound 3; anything below 3 is kept as
		// it is.
		int traveleddistance = maxTravelledFrames - currentTravelledFrames;
		
		// upper bound for the random number of airplanes
		if(traveleddistance >= 8)
		{
			traveleddistance = 2;
		}
		else if(traveleddistance >= 3)
		{
			traveleddistance = 3;
		}
		// only one airplane at these points
		if(currentTravelledFrames == 8 || currentTravelledFrames == 12)
		{
			traveleddistance = 1;
		}
		// Frame 0 also forces a bound of 1, overriding the range checks above.
		if(currentTravelledFrames == 0)
		{
			traveleddistance = 1;
		}
		
		int nrOfDudesToCreate;
		// Position 0 yields one airplane, whatever the bound.
		if(gameState.getPosition() == 0)
		{
			nrOfDudesToCreate = 1;
		}
		else
		{


			// The result sizes the array directly.
			nrOfDudesToCreate = DisplayUtil.nextRandom(traveleddistance)+1;

		}
		// Slots are filled from the front, so only indices below nrOfDudesCreated hold views.
		TrainView3[] dudes = new TrainView3[nrOfDudesToCreate];
		
		//cant have teh same twice
		boolean stillNeedsDudes = true;
		int nrOfDudesCreated = 0;
		do
		{				
			int nextRandom = gameState.next();
			boolean sameAsPrevious = false;
			// The scan stops at nrOfDudesCreated because later slots are still null.
			for(int d=0;d<nrOfDudesCreated;d++)
			{
				
				if(dudes[d].depth == nextRandom)
				{
					sameAsPrevious = true;
					break;
				}
			}
			if(!sameAsPrevious)
			{
				// Storing before the increment keeps the counter equal to the number of filled
				// slots.
				dudes[nrOfDudesCreated]=createAirplane(nextRandom,context);
				nrOfDudesCreated++;
				if(nrOfDudesCreated == nrOfDudesToCreate)
				{
					stillNeedsDudes = false;
				}
			}
			
		}while(stillNeedsDudes);
		
		return dudes;
		
	}
	
	
	
	
	/**
	 * Ids 0 to 10 select a layout, and any other value falls back to layout 0. The returned view's
	 * depth then reflects the layout, not nr.
	 */
	public static TrainView3 createAirplane(int nr, Context context)
	{
		// Each call builds a new view and reads the bitmap bounds again; nothing is cached between
		// calls.
		switch(nr)
		{
			case 0:return createDude0(context);
			case 1:return createDude1(context);
			case 2:return createDude2(context);
			case 3:return createDude3(context);
			case 4:return createDude4(context);
			case 5:return createDude5(context);
			
			case 6:return createDude6(context);
			case 7:return createDude7(context);
			case 8:return createDude8(context);
			case 9:return createDude9(context);
			case 10:return createDude10(context);
			
			
			default:return createDude0(context);
		}
	}
	

	

	/**
	 * Builds airplane 0, the one builder that rounds its ring sizes to the nearest pixel; every
	 * other builder truncates them.
	 */
	private static TrainView3 createDude0(Context context) {
		TrainView3 train3 = new TrainView3(context);
		
		// Frame 0 supplies the measured bounds, and frame 1 also becomes sleepResId just below.
		AnimatedFrames models = new AnimatedFrames(0,true);
		 models.setFrameResIds(R.drawable.airplane_dude0_0,R.drawable.airplane_dude0_1);
	     models.setToFrame(0);
		 // The sleep image reuses the second animation frame instead of a separate drawable.
		 train3.sleepResId = models.getFrameResIds()[1];
		 
		 // The view size comes from the first frame alone, read from its bounds.
		 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
		   
		 // Both dimensions are scaled before any ring fraction is taken, so the fractions apply to
		 // the on-screen size.
		 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
		   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
		   
		   // Anchored at the top-start corner of the parent FrameLayout, at exactly the scaled
		   // bitmap size.
		   FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
		    train3.setLayoutParams(params2);
		    
		    
			
		//layer constants
		
			
			
			int llringWidth = (int)( mWidth*0.7f + 0.5f);
			// Adding 0.5 before the cast rounds to the nearest pixel: a width of 201 gives 140.7,
			// then 141.2, cast to 141, where plain truncation would give 140.
			int llringHeight = (int)( mHeight*0.7f + 0.5f);
		
			
			int lringWidth = (int)(mWidth*0.6f + 0.5f);
			int lringHeight = (int)(mHeight*0.6f + 0.5f);

			
			int ringWidth = (int)(mWidth * 0.3f + 0.5f);
			int ringHeight = (int)(mHeight *0.3f + 0.5f);
			
			// The three points nest from largest to smallest: size at 0.7, origin at 0.6 and
			// anchor at 0.3 of the scaled dimensions.
			train3.size = new Point(llringWidth,llringHeight);
			train3.origin = new Point(lringWidth,lringHeight);
			train3.anchor = new Point(ringWidth,ringHeight);
			// position points
			train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(160));
		    
		  

		    // The entries match the two frame ids set above: seventeen 0s and then a single 1, so
		    // the second frame appears once, at the end of each 18-entry cycle.
		    models.setFrameDuration(11);
		    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);		    
		    // Marked initialized and ready only after the frames and order are set, and before the
		    // models are given to the view.
		    models.setInitialized(true);
		    models.setReady(true);
		    
		    train3.setModels(models);
		    train3.onFinished();
		    
		    // depth must equal the id that createAirplane maps here, because both random methods
		    // reject a new id that matches an existing depth.
		    train3.depth = 0;
		    
		    train3.awakeResId =R.drawable.airplane_dude0_2;
		    // frame holds a raw resource id, unlike the drawable ids used for the images.
		    train3.frame=R.raw.a039249777_surprised_short;
		    
		     // Truncated, unlike the rounded ring sizes above, so startPos can be one pixel smaller
		     // than the medium ring with the same 0.6 factor.
		     train3.startPos=new Point((int)(mWidth*0.6f),(int)(mHeight*0.6f));
		     
		     
		     train3.speed=0.89f;

		     // endPos goes through the scale-and-round helpers as offset does, while startPos is
		     // derived from the view size, which is already scaled.
		     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(0.0f), DisplayUtil.roundScaleHeight(2));
		     // Set as the last step, after every other field of the view has its value.
		     train3.pendingUpdates.set(1);
		 
		
		return train3;
	}
	
	/**
	 * Builds airplane 1 with the same steps as airplane 0, except that its ring sizes are
	 * truncated and its start point reuses the medium ring exactly.
	 */
	private static TrainView3 createDude1(Context context) {
		
		
		// The models are built before the view here; the two are not linked until setModels.
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude1_0,R.drawable.airplane_dude1_1);
        models.setToFrame(0);	
		
		
		TrainView3 train3 = new TrainView3(context);
		 train3.sleepResId = models.getFrameResIds()[1];
		 
		 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
		   
		 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
		   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
		   
		   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
		    train3.setLayoutParams(params);
			
		
			
			
			// Plain casts truncate: a width of 201 gives 140.7, cast to 140, one less than
			// airplane 0's rounding would give.
			int llringWidth = (int)( mWidth*0.7f);
			int llringHeight = (int)(mHeight*0.7f);
		
			
			int lringWidth = (int)(mWidth*0.6f);
			int lringHeight = (int)(mHeight*0.6f);

			
			int ringWidth = (int)(mWidth * 0.3f);
			int ringHeight = (int)(mHeight *0.3f);
	
			train3.size = new Point(llringWidth,llringHeight);
			train3.origin = new Point(lringWidth,lringHeight);
			train3.anchor = new Point(ringWidth,ringHeight);
			// The height offset is 165, five scaled units more than airplane 0's 160.
			train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(165));
		    
		    models.setFrameDuration(11);
		    // The single 1 sits at index 17 with zeros on both sides, so the second frame shows
		    // once mid-cycle rather than at the end.
		    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);		    
		    models.setInitialized(true);
		    models.setReady(true);
		    
		    train3.setModels(models);
		    train3.onFinished();
		    
		    
		    train3.depth = 1;
		    
		  
		    train3.awakeResId =R.drawable.airplane_dude1_2;
		    train3.frame=R.raw.a018152648_surprised_short;
		    
		    // Identical to origin, so the start point and the medium ring coincide.
		    train3.startPos=new Point(lringWidth, lringHeight);
		     
		     train3.speed=0.88f;
		     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(0.0f), DisplayUtil.roundScaleHeight(10));
	    train3.pendingUpdates.set(1);
		return train3;
	}
	
	/**
	 * Builds airplane 10, with wider rings (0.74 and 0.61) and the only negative horizontal offset
	 * of all the builders.
	 */
	private static TrainView3 createDude10(Context context) {

		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude10_0,R.drawable.airplane_dude10_1);
        models.setToFrame(0);
		
		
		
		TrainView3 train3 = new TrainView3(context);
		 
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.74f);
				int llringHeight = (int)(mHeight*0.74f);
			
				
				int lringWidth = (int)(mWidth*0.61f);
				int lringHeight = (int)(mHeight*0.61f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(-8),DisplayUtil.roundScaleHeight(183));
			    
			    models.setFrameDuration(11);
			    // Two 1s, at indices 6 and 15 of 24 entries, so the second frame shows twice per
			    // cycle.
			    models.setFrameOrder(0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    // Ten is the highest id that createAirplane maps; any larger value falls back to
			    // airplane 0.
			    train3.depth = 10;
			    
			    
			    train3.awakeResId =R.drawable.airplane_dude10_2;
			    train3.frame=R.raw.a008910556_comedy_bounce;
			    
			    // A start factor of 0.62 places the start point just outside the 0.61 medium ring.
			    train3.startPos=new Point((int)(mWidth*0.62f),(int)(mHeight*0.62f));
			     
			     train3.speed=0.89f;
			     // Ends six scaled units to the left, the same end x as airplane 9.
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(-6.0f), DisplayUtil.roundScaleHeight(15));
			  
			     train3.pendingUpdates.set(1);
			     return train3;
	}

	/**
	 * Builds airplane 2, which pairs a 0.74 large ring with a 0.6 medium ring and has one of only
	 * two positive end x values, the other being airplane 5's.
	 */
	private static TrainView3 createDude2(Context context) {
		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude2_0,R.drawable.airplane_dude2_1);
        models.setToFrame(0);
		
		TrainView3 train3 = new TrainView3(context);
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.74f);
				int llringHeight = (int)(mHeight*0.74f);
			
				
				int lringWidth = (int)(mWidth*0.6f);
				int lringHeight = (int)(mHeight*0.6f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(160));
			    
			    models.setFrameDuration(11);
			    // The 1 is the sixth entry, early in a long run of zeros.
			    models.setFrameOrder(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 2;
			    
			  
			    
			    train3.awakeResId =R.drawable.airplane_dude2_2;
			    train3.frame=R.raw.a039719587_gremlin_surprised_short;
				
			    // The 0.7 start point lies between the medium ring at 0.6 and the large ring at
			    // 0.74.
			    train3.startPos=new Point((int)(mWidth*0.7f),(int)(mHeight*0.7f));
			     
			     train3.speed=0.88f;
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(5), DisplayUtil.roundScaleHeight(10));
			     train3.pendingUpdates.set(1);
			     return train3;
	}
	
	/**
	 * Builds airplane 3 with the same ring fractions as airplane 1, but a frame duration of 12 and
	 * a start factor of 0.64.
	 */
	private static TrainView3 createDude3(Context context) {
		

		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude3_0,R.drawable.airplane_dude3_1);
        models.setToFrame(0);
		
		
		
		
		TrainView3 train3 = new TrainView3(context);
		 
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.7f);
				int llringHeight = (int)(mHeight*0.7f);
			
				
				int lringWidth = (int)(mWidth*0.6f);
				int lringHeight = (int)(mHeight*0.6f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(158));
			    
			    models.setFrameDuration(12);
			    // The second frame appears once, at index 19.
			    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 3;
			    
			  
			    
			    train3.awakeResId =R.drawable.airplane_dude3_2;
			    train3.frame=R.raw.puzzle9_boing;
			    
			    // The 0.64 start point lies between the 0.6 medium ring and the 0.7 large ring.
			    train3.startPos=new Point((int)(mWidth*0.64f),(int)(mHeight*0.64f));
			     
			     train3.speed=0.89f;
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(0.0f), DisplayUtil.roundScaleHeight(2));
			     train3.pendingUpdates.set(1);
			     return train3;
	}
	
	/**
	 * Builds airplane 4 with the largest ring fractions (0.85 and 0.68), which airplane 6 shares.
	 */
	private static TrainView3 createDude4(Context context) {
		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude4_0,R.drawable.airplane_dude4_1);
        models.setToFrame(0);
		
		TrainView3 train3 = new TrainView3(context);
		
	  
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.85f);
				int llringHeight = (int)(mHeight*0.85f);
			
				
				int lringWidth = (int)(mWidth*0.68f);
				int lringHeight = (int)(mHeight*0.68f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(160));
			    
			    models.setFrameDuration(12);
			    // The 1 is the sixth entry, as for airplane 2, but the duration here is 12 instead
			    // of 11.
			    models.setFrameOrder(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 4;
			     
			    train3.awakeResId =R.drawable.airplane_dude4_2;
			    train3.frame=R.raw.a035607513_surprised_short;
				
			    // The 0.78 start point lies between the 0.68 and 0.85 rings.
			    train3.startPos=new Point((int)(mWidth*0.78f),(int)(mHeight*0.78f));
			     
			     train3.speed=0.89f;
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(0.0f), DisplayUtil.roundScaleHeight(15));
			     train3.pendingUpdates.set(1);
			     return train3;
	}

	
	/**
	 * Builds airplane 5, the one builder whose horizontal offset is positive (5).
	 */
	private static TrainView3 createDude5(Context context) {
		

		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude5_0,R.drawable.airplane_dude5_1);
        models.setToFrame(0);
		
		
		
		
		TrainView3 train3 = new TrainView3(context);
		 
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.7f);
				int llringHeight = (int)(mHeight*0.7f);
			
				
				int lringWidth = (int)(mWidth*0.6f);
				int lringHeight = (int)(mHeight*0.6f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(5),DisplayUtil.roundScaleHeight(170));
			    
			    models.setFrameDuration(12);
			    // The second frame appears once, at index 18.
			    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 5;
			    
			  
			    
			    train3.awakeResId =R.drawable.airplane_dude5_2;
			    train3.frame=R.raw.a025305378_scared_short;
				
			    // The start point sits exactly on the medium ring, as it does for airplane 1.
			    train3.startPos=new Point(lringWidth,lringHeight);
			     
			     train3.speed=0.89f;
			     // Together with airplane 2, one of the two builders that end to the right, here
			     // six scaled units.
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(6.0f), DisplayUtil.roundScaleHeight(17));
			     train3.pendingUpdates.set(1);
			     return train3;
	}
	
	/**
	 * Builds airplane 6 with the same ring fractions and offset as airplane 4, but a different
	 * frame order and sound, and a slower speed of 0.87.
	 */
	private static TrainView3 createDude6(Context context) {
		

		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude6_0,R.drawable.airplane_dude6_1);
        models.setToFrame(0);
		
		
		
		
		TrainView3 train3 = new TrainView3(context);
		  
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.85f);
				int llringHeight = (int)(mHeight*0.85f);
			
				
				int lringWidth = (int)(mWidth*0.68f);
				int lringHeight = (int)(mHeight*0.68f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(160));
			    
			    models.setFrameDuration(12);
			    // The second frame appears once, at index 10.
			    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 6;
			    
			  
			    
			    train3.awakeResId =R.drawable.airplane_dude6_2;
			    train3.frame=R.raw.puzzle9_drong;
				
			    // A start factor of 0.69 sits just outside the 0.68 medium ring.
			    train3.startPos=new Point((int)(mWidth*0.69f),(int)(mHeight*0.69f));
			     
			     train3.speed=0.87f;
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(0.0f), DisplayUtil.roundScaleHeight(1));
			     train3.pendingUpdates.set(1);
			     return train3;
	}
	
	/**
	 * Builds airplane 7, with a 0.75 medium ring, the longest frame duration here (13) and a
	 * fractional height offset of 167.5 passed as a float.
	 */
	private static TrainView3 createDude7(Context context) {
		

		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude7_0,R.drawable.airplane_dude7_1);
        models.setToFrame(0);
		
		
		
		
		TrainView3 train3 = new TrainView3(context);
		 
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.85f);
				int llringHeight = (int)(mHeight*0.85f);
			
				
				int lringWidth = (int)(mWidth*0.75f);
				int lringHeight = (int)(mHeight*0.75f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(167.5f));
			    
			    models.setFrameDuration(13);
			    // The second frame appears once, at index 7.
			    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 7;
			    
			  
			    
			    train3.awakeResId =R.drawable.airplane_dude7_2;
			    train3.frame=R.raw.a039249777_short;
				
			    // The 0.7 start factor is below this builder's 0.75 medium ring, as it is for
			    // airplane 8.
			    train3.startPos=new Point((int)(mWidth*0.7f),(int)(mHeight*0.7f));
			     
			     train3.speed=0.89f;
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(0.0f), DisplayUtil.roundScaleHeight(14));
			     train3.pendingUpdates.set(1);
			     return train3;
	}
	
	/**
	 * Builds airplane 8 with the same ring fractions as airplane 7, a smaller height offset of
	 * 156, and an end point of zero on both axes before scaling.
	 */
	private static TrainView3 createDude8(Context context) {
		

		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude8_0,R.drawable.airplane_dude8_1);
        models.setToFrame(0);
		
		
		
		
		TrainView3 train3 = new TrainView3(context);
		 
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.85f);
				int llringHeight = (int)(mHeight*0.85f);
			
				
				int lringWidth = (int)(mWidth*0.75f);
				int lringHeight = (int)(mHeight*0.75f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(156));
			    
			    models.setFrameDuration(12);
			    // The 1 is again at index 7, but with a duration of 12 rather than airplane 7's
			    // 13.
			    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 8;
			    
			  
			    
			    train3.awakeResId =R.drawable.airplane_dude8_2;
			    train3.frame=R.raw.jeppe_oops1;
				
			    // The start point lies inside the 0.75 medium ring rather than outside it.
			    train3.startPos=new Point((int)(mWidth*0.7f),(int)(mHeight*0.7f));
			     
			     train3.speed=0.87f;
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(0.0f), DisplayUtil.roundScaleHeight(0));
			     train3.pendingUpdates.set(1);
			     return train3;
	}
	
	/**
	 * Builds airplane 9, with the smallest medium ring (0.53) and the same height offset as
	 * airplane 10 (183).
	 */
	private static TrainView3 createDude9(Context context) {
		

		
		AnimatedFrames models = new AnimatedFrames(0,true);
		models.setFrameResIds(R.drawable.airplane_dude9_0,R.drawable.airplane_dude9_1);
        models.setToFrame(0);
		
		
		
		
		TrainView3 train3 = new TrainView3(context);
		 
			 train3.sleepResId = models.getFrameResIds()[1];
			 
			 BitmapFactory.Options dimensions = DisplayUtil.getBitmapBounds(context.getResources(),models.getFrameResIds()[0]);
			   
			 int mWidth = DisplayUtil.scaleWidthRound(dimensions.outWidth);
			   int mHeight = DisplayUtil.scaleHeightRound(dimensions.outHeight);
			   
			   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP | Gravity.START);
			    train3.setLayoutParams(params);
				
			
				
				
				int llringWidth = (int)( mWidth*0.7f);
				int llringHeight = (int)(mHeight*0.7f);
			
				
				int lringWidth = (int)(mWidth*0.53f);
				int lringHeight = (int)(mHeight*0.53f);

				
				int ringWidth = (int)(mWidth * 0.30f);
				int ringHeight = (int)(mHeight *0.3f);
		
				train3.size = new Point(llringWidth,llringHeight);
				train3.origin = new Point(lringWidth,lringHeight);
				train3.anchor = new Point(ringWidth,ringHeight);
				train3.offset= new Point(DisplayUtil.roundScaleWidth(0),DisplayUtil.roundScaleHeight(183));
			    
			    models.setFrameDuration(11);
			    // The only 1 is the final entry, so the second frame closes each cycle.
			    models.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);		    
			    models.setInitialized(true);
			    models.setReady(true);
			    
			    train3.setModels(models);
			    train3.onFinished();
			    
			    
			    train3.depth = 9;
			    
			 
			    
			    train3.awakeResId =R.drawable.airplane_dude9_2;
			    train3.frame=R.raw.a033380503_short;
			    
				
			    // A start factor of 0.55 lies just outside the 0.53 medium ring.
			    train3.startPos=new Point((int)(mWidth*0.55f),(int)(mHeight*0.55f));
			     
			     train3.speed=0.89f;
			     // Shares airplane 10's end x of -6, with the largest end height of any builder
			     // (25).
			     train3.endPos  = new Point(DisplayUtil.roundScaleWidth(-6.0f), DisplayUtil.roundScaleHeight(25));
			     
			     train3.pendingUpdates.set(1);
			     return train3;
	}
	
	
	
	
}
