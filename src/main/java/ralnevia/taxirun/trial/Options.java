package ralnevia.taxirun.trial;

//Options specific to the Trial version of the game.
public class Options extends ralnevia.swifttaxi.Options
{
    /**
     * Trial-version options; the only setting changed from the inherited defaults is doreg.
     */
    public Options()
    	{
    	 doreg = false;
    	}

}
