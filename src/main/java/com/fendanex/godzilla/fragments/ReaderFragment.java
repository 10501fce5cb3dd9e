package com.fendanex.godzilla.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.print.PrintHelper;

import com.fendanex.godzilla.R;
import com.fendanex.godzilla.interfaces.OnFragmentInteractionListener;
import com.squareup.picasso.Picasso;

import me.yokeyword.fragmentation.SupportFragment;

import net.dankito.readability4j.Article;
import net.dankito.readability4j.Readability4J;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class ReaderFragment extends SupportFragment {

    private Context mCtx;
    private OnFragmentInteractionListener mListener;

    //url
    private String url = "";
    /**
     * Static, so it is shared by every instance. The delayed tasks render only once it is
     * non-null, and back navigation clears it.
     */
    public static String pageHtml;

    //Views
    private TextView articleContent;
    private TextView articleTitle;
    private String pageTitle;
    private ImageView restartIcon;
    private ProgressBar progressBar;
    private ImageView articleImage;
    private ImageView imgPrint;
    LinearLayout readerModeIcons;
    private RelativeLayout relativeLayout;

    public ReaderFragment(String url) {
        this.url = url;
    }

    public ReaderFragment() {
    }

    public static ReaderFragment newInstance(String url) {
        ReaderFragment fragment = new ReaderFragment(url);
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        final Handler handler = new Handler();
        // Runs once, one second after creation. The article is shown only if pageHtml has been set
        // by then; otherwise nothing is rendered.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageHtml != null) {
                    // getArticleImage uses Java 8 streams, which are available from API 24, so
                    // older devices show no image.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Picasso.get().load(getArticleImage()).into(articleImage);
                    }
                    articleContent.setText(getArticleText());
                    articleTitle.setText(pageTitle);
                    progressBar.setVisibility(View.GONE);
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }, 1000);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Set views back Icon clickListener
        view.findViewById(R.id.reader_topbar_back).setOnClickListener(view1 -> close());

        articleTitle = view.findViewById(R.id.article_title);
        articleContent = view.findViewById(R.id.article_content);
        articleImage = view.findViewById(R.id.article_image);
        readerModeIcons = view.findViewById(R.id.reader_mode_icons);
        progressBar = view.findViewById(R.id.reader_mode_progress);
        imgPrint = view.findViewById(R.id.reader_img_print);
        restartIcon = view.findViewById(R.id.restart_icon);
        relativeLayout = view.findViewById(R.id.reader_relative);

        readerModeIcons.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.reader_toolbar_title)).setText(getString(R.string.reader_mode));
        imgPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                print();
            }
        });

        restartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
    }

    /**
     * Method to print mode
     * */
    private void print() {
        //set draw cache before bitmap
        relativeLayout.setDrawingCacheEnabled(true);
        relativeLayout.buildDrawingCache();
        Bitmap bitmap = relativeLayout.getDrawingCache();
        //Create a new bitmap and print image
        try {
            // Prints a copy of the layout's drawing cache, scaled to fit the page. The cache is
            // destroyed only after the copy has been handed to PrintHelper, so the next print
            // builds a new one. Any exception is swallowed, so a failed capture prints nothing.
            Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), null, false);
            PrintHelper photoPrinter = new PrintHelper(mCtx);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            photoPrinter.printBitmap("print", b);
            relativeLayout.destroyDrawingCache();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reader, container, false);
        return rootView;
    }

    /**
     * Method to parse article image
     *
     * @return image
     * To get the image of the page we have three attempts:
     * get the attribute "content"
     * from "meta[property=og:image]", if we catch it then we return it,
     * otherwise we look for another element "meta[name=twitter:image]",
     * if we catch it then we return it,
     * otherwise we fall back to the last case
     * "meta[itemprop=image]"
     * */
    private String getArticleImage() {
        //The image we really need to find,
        String imgValue = null;
        Document document = Jsoup.parse(pageHtml);
        Elements metaElements = document.select("meta[property=og:image]");//<-- 1
        // Only a missing tag falls through to the next source. A matching tag without a content
        // attribute yields an empty string, which ends the search with no image.
        imgValue = metaElements.stream().findFirst().map(element -> element.attr("content").trim()).orElse(null);
        if (imgValue == null) {
            metaElements = document.select("meta[name=twitter:image]");//<-- 2
            imgValue = metaElements.stream().findFirst().map(element -> element.attr("content").trim()).orElse(null);
            if (imgValue == null) {
                metaElements = document.select("meta[itemprop=image]");//<-- 3
                imgValue = metaElements.stream().findFirst().map(element -> element.attr("content").trim()).orElse(null);
            }
        }
        return StringUtils.isEmpty(imgValue) ? null : imgValue;
    }

    /**
     * Refresh method
     * */
    private void refresh() {
        articleImage.setVisibility(View.GONE);
        articleContent.setVisibility(View.GONE);
        articleTitle.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        // Shows the views again after two seconds, but only if pageHtml is set. The image and
        // title are reloaded, while the content text stays as set by the earlier render.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageHtml != null) {
                    articleImage.setVisibility(View.VISIBLE);
                    articleContent.setVisibility(View.VISIBLE);
                    articleTitle.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Picasso.get().load(getArticleImage()).into(articleImage);
                    }
                    articleTitle.setText(pageTitle);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, 2000);
    }

    /**
     * Method to get formatted text article
     * using Readability4J
     * then walk it with a JSoup NodeVisitor
     *
     * @return formatted String content
     * */
    private String getArticleText() {
        String articleTextContent = null;
        //Check if HTML page is not blank first
        if (!StringUtils.isBlank(pageHtml)) {
            //Init readability lib
            Readability4J readability4J = new Readability4J(url, pageHtml);
            try {
                //Parse content of web page
                Article article = readability4J.parse();
                Element body = article.getArticleContent();
                // A page where no article is found gives no content.
                if (body == null) {
                    return null;
                }
                //Use the inner article container when present, otherwise the whole content
                Element contentRoot = body.selectFirst("div#articleContent");
                if (contentRoot == null) {
                    contentRoot = body;
                }
                //Title of the article
                pageTitle = article.getTitle();
                StringBuilder articleToReturn = new StringBuilder();
                //Parse and format content of article using JSoup TextNode Visitor
                NodeTraversor.traverse(new NodeVisitor() {
                    @Override
                    public void head(Node node, int i) {
                        // Text nodes are appended as they are. Each element start adds one line
                        // break unless the buffer is empty or already ends with one. For example,
                        // <p>A<b>B</b></p> gives "A\nB".
                        if (node instanceof TextNode) {
                            articleToReturn.append(((TextNode) node).text());
                        } else if (node instanceof Element) {
                            if ((articleToReturn.length() != 0)
                                    && articleToReturn.charAt(articleToReturn.length() - 1) != '\n') {
                                articleToReturn.append("\n");
                            }
                        }
                    }

                    @Override
                    public void tail(Node node, int i) {
                    }
                }, contentRoot);
            // Example: "Title | Site\nBody" has '|' at 6 and '\n' at 12, so indices 6 to 11 are
            // deleted, leaving "Title \nBody". A '|' at index 0 is kept, and nl > 0 excludes the
            // -1 returned when there is no line break.
            int ind = articleToReturn.indexOf("|");
            // remove text from a '|' up to the next line break when both lie within the first 128 chars
            if (ind > 0 && ind < 128) {
                int nl = articleToReturn.indexOf("\n", ind);
                if (nl < 128 && nl > 0) {
                    articleToReturn.delete(ind, nl);
                }
            }
                articleTextContent = articleToReturn.toString();
            } catch (OutOfMemoryError e) {
                articleTextContent = null;
            }
        }
        return articleTextContent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // close() reports through this listener, so the host must implement it; any other host
        // fails when the fragment attaches.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        this.mCtx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mCtx = null;
    }

    /**
     * Close fragment with bundle result to the listener
     * */
    private void close() {
        Bundle args = new Bundle();
        // The listener receives these two keys, which identify the sender and the requested
        // action.
        args.putString("from", "reader_fragment");
        args.putString("action", "close_reader_fragment");
        mListener.onFragmentInteraction(args);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Cleared before closing so the next reader instance waits for fresh HTML instead of
        // rendering this page. Returning true consumes the back press.
        pageHtml = null;
        close();
        return true;
    }
}
