/*
 * Draws progress as a row of raised 10-pixel blocks, 2 pixels apart, inside a sunken border, with
 * the block count proportional to a value from 0 to 100. setValue redraws only when the block
 * count changes or the value reaches 100. update then draws just the blocks added since the count
 * kept in currentBars, so a lower value leaves earlier blocks standing. paint redraws the whole
 * bar and recomputes that count.
 */
package br.gov.obletor.cns.applets.AppDownload;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

public class ProgressBar
	extends Component
{
	int currentVal = 0;
	int currentBars = 0;
	int preferredWidth;
	int preferredHeight;

	private static int BAR_WIDTH = 10;
	private static int BAR_SPACE = 2;

	/**
	 * Height comes first, so MainWindow's ProgressBar(100,20) is 20 wide and 100 high until
	 * setBounds replaces that.
	 */
	ProgressBar(int preferredHeight, int preferredWidth)
	{
		this.setBackground(Color.lightGray);
		this.setForeground(new Color(0,0,128));
		this.setSize(preferredWidth, preferredHeight);
		this.preferredWidth = preferredWidth;
		this.preferredHeight = preferredHeight;
	} // ProgressBar()

	/* (non-Javadoc)
	 * @see java.awt.Component#getPreferredSize()
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension(preferredWidth, 30);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g)
	{
		int width;
		int height;
		int bar;

		height = getSize().height;
		width = getSize().width;

		g.draw3DRect(0, 0, width - 1, height - 1, false);

		synchronized(this)
		{
			if (currentVal != 0)
			{
				g.setColor(new Color(0,0,128));
				// Example: width 240 gives (236 / 12) * value / 100 blocks, so 50 gives 9 and 100
				// gives 19. At 100 the gap after the last block, from 230 to 238, is filled as
				// well.
				currentBars = (int) ((1.0 * (width - 4) / (BAR_WIDTH + BAR_SPACE)) * currentVal / 100);
				for (bar = 0; bar < currentBars; ++bar)
					g.fill3DRect(bar * (BAR_SPACE + BAR_WIDTH) + 2, 2, BAR_WIDTH, height-4, true);

				if (currentVal == 100 && (currentBars * (BAR_SPACE + BAR_WIDTH) + 2 < width - 2))
					g.fill3DRect(currentBars * (BAR_SPACE + BAR_WIDTH) + 2, 2,
								 (width-2) - (currentBars * (BAR_SPACE + BAR_WIDTH) + 2), height-4, true);
			}
		}
	} // paint()

	/* (non-Javadoc)
	 * @see java.awt.Component#update(java.awt.Graphics)
	 */
	public void update(Graphics g)
	{
		int nnewbars;

		int bar;

		int width;
		int height;

		synchronized(this)
		{
			if (g == null)
					return;

			height = getSize().height;
			width = getSize().width;

			nnewbars = (int) ((1.0 * (width - 4) / (BAR_WIDTH + BAR_SPACE)) * currentVal / 100);
			g.setColor(new Color(0,0,128));

			for (bar = currentBars; bar < nnewbars; ++bar)
				g.fill3DRect(bar * (BAR_SPACE + BAR_WIDTH) + 2, 2, BAR_WIDTH, height-4, true);

			if (currentVal == 100 && (nnewbars * (BAR_SPACE + BAR_WIDTH) + 2 < width - 2))
				g.fill3DRect(nnewbars * (BAR_SPACE + BAR_WIDTH) + 2, 2,
							 (width-2) - (nnewbars * (BAR_SPACE + BAR_WIDTH) + 2), height-4, true);

			currentBars = nnewbars;
		}
	} // update()

	/** seta o valor atual do progresso para um inteiro positivo entre 0 e 100.
	 *  Uma quantidade maior que uma barra traz uma barra adicional.
	 * @param n
	 */
	public synchronized void setValue(int n)
	{
		// An unchanged value returns at once; getGraphics is null while the component is not
		// displayed, and update then returns without drawing.
		if (n != currentVal)
		{
			int nnewbars;

			currentVal = n;

			nnewbars = (int) ((1.0 * (this.getSize().width - 4) / (BAR_WIDTH + BAR_SPACE)) * currentVal / 100);

			if (nnewbars != currentBars || currentVal == 100)
			{
				Graphics g = this.getGraphics();

				this.update(g);
				if (g != null)
					g.dispose();
			}
		}
	} // setValue

} // ProgressBar
